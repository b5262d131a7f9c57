/*
 * Finds extension implementations declared in every META-INF/spi/servicekeeper.factories resource
 * on the class path, turns each into a Spring bean, and lets callers pick beans by matching
 * attribute maps. Lookups by service name or by interface go through onExtensionLoader, which
 * loads once per key and caches the list in static maps shared by all instances. Loading runs
 * loadExtensionClass, loadDirectory, loadResources, loadClass, then saveInExtensionClass, which
 * reuses a bean of the class or registers a new definition. Each entry maps identify keys to
 * values plus the bean under beanObject, and the two with methods wrap a list in a ServiceQuery
 * whose matching differs by lookup kind.
 */
package com.dorritor.infrastructure.invoker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.dorritor.infrastructure.utils.query.ServiceQuery;
import com.dorritor.infrastructure.utils.string.ParserUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Spring creates this component and calls setApplicationContext, which every load path needs
 * because beans are looked up and registered through that context.
 */
@Component
public class ExtensionLoaderExt implements ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(ExtensionLoaderExt.class);

    /**
     * Read by saveInExtensionClass, parseClassToSpringBean and getRegistry, so it must be set
     * before any lookup.
     */
    private ApplicationContext context;

    /**
     * Cache from service name, keyed exactly as passed, to its loaded entries; static, so every
     * instance shares it and entries are never removed.
     */
    private static final ConcurrentMap<String, List<Map<String, Object>>> EXTENSION_NAMELOADERS = new ConcurrentHashMap<>();

    /**
     * Same cache keyed by interface type.
     */
    private static final ConcurrentMap<Class<?>, List<Map<String, Object>>> EXTENSION_CLASSLOADERS = new ConcurrentHashMap<>();

    /**
     * Read from every class path root that has it; each non-blank line holds one JSON object.
     */
    private static final String SERVICES_CONFIG = "META-INF/spi/servicekeeper.factories";

    /**
     * 根据扩展名称加载服务
     *
     * @param serviceName 扩展名称
     */
    public List<Map<String, Object>> onExtensionLoader(String serviceName) {
        // The lock-free read serves cached lists; only a miss takes the class-wide lock, and the
        // second get inside it stops two threads from loading the same name twice. Loading errors
        // are only logged, so an empty or partial list is cached and returned on every later call.
        List<Map<String, Object>> loader = EXTENSION_NAMELOADERS.get(serviceName);
        if (loader == null) {
            synchronized (ExtensionLoaderExt.class) {
                loader = EXTENSION_NAMELOADERS.get(serviceName);
                if (loader == null) {
                    loader = loadExtensionClass(serviceName);
                }
                EXTENSION_NAMELOADERS.putIfAbsent(serviceName, loader);
            }
        }
        return loader;
    }

    /**
     * 根据扩展类名称加载服务
     *
     * @param type 扩展类
     */
    public List<Map<String, Object>> onExtensionLoader(Class<?> type) {
        // Same double-checked loading as the name variant and the same lock, so a load for any key
        // blocks loads for all other keys.
        List<Map<String, Object>> loader = EXTENSION_CLASSLOADERS.get(type);
        if (loader == null) {
            synchronized (ExtensionLoaderExt.class) {
                loader = EXTENSION_CLASSLOADERS.get(type);
                if (loader == null) {
                    loader = loadExtensionClass(type);
                }
                EXTENSION_CLASSLOADERS.putIfAbsent(type, loader);
            }
        }
        return loader;
    }

    /**
     * 加入扩展类名称条件表达式
     *
     * @param type
     * @return
     */
    public ServiceQuery with(Class<?> type) {
        // Only interfaces are accepted because interface loading compares each item's
        // interfaceName with type.getName(). The list is loaded or taken from cache before the
        // query object is built, so loading happens here, not at query time.
        if (type == null) {
            throw new IllegalArgumentException("Extension type == null");
        }
        if (!type.isInterface()) {
            throw new IllegalArgumentException("Extension type (" + type + ") is not an interface!");
        }
        List<Map<String, Object>> loader = this.onExtensionLoader(type);
        ServiceQuery response = new ServiceQuery() {
            // An entry matches when each of its identify keys has the value "*" or equals the
            // parameter under the same key; parameters the entry does not name are ignored. For
            // example {region:"CN", channel:"*", beanObject} matches {region:"CN", channel:"app",
            // userId:1} but not {region:"US"}.
            protected boolean equals(Map<String, Object> firstMap, Map<String, Object> lastMap, boolean isLoose) {
                // Copies the entry without beanObject so only identify pairs are compared.
                Map<String, Object> compareMap = new HashMap<String, Object>();
                for (String key : firstMap.keySet()) {
                    if ("beanObject".equals(key)) {
                        continue;
                    } else {
                        compareMap.put(key, firstMap.get(key));
                    }
                }
                if (compareMap == lastMap) {
                    return true;
                }
                // An entry holding only beanObject never matches here; queryDefault is the only
                // way to reach it.
                if (compareMap.isEmpty()) {
                    return false;
                }
                try {
                    for (Map.Entry<String, Object> entry : compareMap.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if ("beanObject".equals(key)) {
                            continue;
                        } else {
                            // A null value matches in loose mode, or when the parameter map holds
                            // that key mapped to null.
                            if (value == null) {
                                if (isLoose == true) {
                                    continue;
                                }
                                if (lastMap.get(key) == null && lastMap.containsKey(key)) {
                                    continue;
                                }
                                return false;
                            }
                            if ("*".equals(value)) {
                                continue;
                            }
                            if (!value.equals(lastMap.get(key))) {
                                return false;
                            }
                        }
                    }
                    return true;
                } catch (ClassCastException unused) {
                    return false;
                } catch (NullPointerException unused) {
                    return false;
                }
            }

            @Override
            public List<Map<String, Object>> query(Map<String, Object> paramsMap, boolean isLoose) {
                // Filtering keeps load order, which follows resource order, then line order, then
                // item order.
                List<Map<String, Object>> dataList = loader.stream().filter(item -> {
                    return equals(item, paramsMap, isLoose);
                }).collect(Collectors.toList());
                // With no match the result is a one-element list holding the default entry, so
                // queryFirst can still return a bean.
                if (dataList.isEmpty()) {
                    dataList = new ArrayList<>();
                    Map<String, Object> map = queryDefault();
                    dataList.add(map);
                }
                return dataList;
            }

            // The default is the first loaded entry with no identify pairs, meaning its config
            // gave no identifyKey/identifyValue pair whose value has text.
            public Map<String, Object> queryDefault() {
                return loader.stream().filter(e -> {
                    return e.keySet().size() == 1 && e.containsKey("beanObject");
                }).collect(Collectors.toList()).get(0);
            }

            @Override
            public <T> T queryFirst(Map<String, Object> paramsMap, boolean isLoose) {
                // Returns the beanObject of the first match or of the default, cast unchecked to
                // the caller's T, so a wrong T fails where the caller uses the result.
                Optional<Map<String, Object>> optional = this.query(paramsMap, isLoose).stream().findFirst();
                if (optional.isPresent()) {
                    return (T) optional.get().get("beanObject");
                } else {
                    return null;
                }
            }
        };
        return response;
    }


    /**
     * 加入扩展名称条件表达式
     *
     * @param serviceName
     * @return
     */
    public ServiceQuery with(String serviceName) {
        // No interface check here; loading matches the name against the JSON keys ignoring case.
        List<Map<String, Object>> loader = this.onExtensionLoader(serviceName);
        ServiceQuery response = new ServiceQuery() {
            // Unlike the interface variant, strict mode needs the entry to name exactly as many
            // keys as the parameters, and no default entry is returned when nothing matches.
            protected boolean equals(Map<String, Object> firstMap, Map<String, Object> lastMap, boolean isLoose) {
                if (firstMap == lastMap) {
                    return true;
                }
                // Unless loose, the sizes must be equal; the entry's beanObject key is not counted.
                // For example, {region:"CN", beanObject} needs a one-key parameter map.
                if (firstMap.size() - (firstMap.containsKey("beanObject") ? 1 : 0) != lastMap.size()) {
                    if (isLoose == false) {
                        return false;
                    }
                }
                try {
                    // An entry holding only beanObject matches an empty parameter map, and in
                    // loose mode any parameter map.
                    for (Map.Entry<String, Object> entry : firstMap.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if ("beanObject".equals(key)) {
                            continue;
                        } else {
                            if (value == null) {
                                if (isLoose == true) {
                                    continue;
                                }
                                if (lastMap.get(key) == null && lastMap.containsKey(key)) {
                                    continue;
                                }
                                return false;
                            }
                            // "*" accepts any value, but strict mode still needs the parameter
                            // count to match.
                            if ("*".equals(value)) {
                                continue;
                            }
                            if (!value.equals(lastMap.get(key))) {
                                return false;
                            }
                        }
                    }
                    return true;
                } catch (ClassCastException unused) {
                    return false;
                } catch (NullPointerException unused) {
                    return false;
                }
            }

            @Override
            public List<Map<String, Object>> query(Map<String, Object> paramsMap, boolean isLoose) {
                List<Map<String, Object>> dataList = loader.stream().filter(item -> {
                    return equals(item, paramsMap, isLoose);
                }).collect(Collectors.toList());
                // May be empty, in which case queryFirst returns null.
                return dataList;
            }

            @Override
            public <T> T queryFirst(Map<String, Object> paramsMap, boolean isLoose) {
                Optional<Map<String, Object>> optional = this.query(paramsMap, isLoose).stream().findFirst();
                if (optional.isPresent()) {
                    return (T) optional.get().get("beanObject");
                } else {
                    return null;
                }
            }
        };
        return response;
    }

    /**
     * 根据服务名称或扩展类加载扩展类
     *
     * @param loader
     * @return
     */
    private List<Map<String, Object>> loadExtensionClass(Object loader) {

        List<Map<String, Object>> extensionClasses = Collections.synchronizedList(new ArrayList<>());

        // The loader argument, a String or a Class, is passed down the whole chain and decides how
        // loadResources matches config lines.
        loadDirectory(extensionClasses, SERVICES_CONFIG, loader);

        return extensionClasses;
    }

    /**
     * 加载扩展类
     *
     * @param extensionClasses
     * @param configFileName 配置文件名
     */
    private void loadDirectory(List<Map<String, Object>> extensionClasses, String configFileName, Object loader) {
        try {
            ClassLoader classLoader = findClassLoader();
            Enumeration<URL> urls;
            if (classLoader != null) {
                // getResources gives one URL per class path root holding the file, so declarations
                // from several jars are merged in class path order.
                urls = classLoader.getResources(configFileName);
            } else {
                urls = ClassLoader.getSystemResources(configFileName);
            }
            if (urls != null) {
                while (urls.hasMoreElements()) {
                    URL resourcesURL = urls.nextElement();
                    logger.info(JSON.toJSONString(resourcesURL));
                    loadResources(extensionClasses, classLoader, resourcesURL, loader);
                }
            }
        } catch (Throwable t) {
            // A failure while listing resources is logged, and the list keeps whatever was already
            // added, which is then cached.
            logger.error("Exception occurred when loading extension class (description file: " + configFileName + ").", t);
        }
    }

    private void loadResources(List<Map<String, Object>> extensionClasses, ClassLoader classLoader, URL resourceURL,
                               Object loader) {
        try {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(resourceURL.openStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Everything from the first '#' on is dropped, and lines left blank after
                    // trimming are skipped.
                    final int ci = line.indexOf('#');
                    if (ci >= 0) {
                        line = line.substring(0, ci);
                    }
                    line = line.trim();
                    if (line.length() > 0) {
                        try {
                            // Each line is a JSON object whose keys are service names and whose
                            // values are arrays of items with className, an optional interfaceName
                            // and up to five identifyKeyN/identifyValueN pairs, for example
                            // {"pay":[{"className":"a.B","interfaceName":"a.Pay","identifyKey1":"channel","identifyValue1":"x"}]}.
                            JSONObject config = JSON.parseObject(line);
                            Iterator<Map.Entry<String, Object>> iterator = config.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, Object> entry = iterator.next();
                                String currentName = entry.getKey();
                                if (loader instanceof java.lang.String) {
                                    String serviceName = (String) loader;
                                    // Service names match ignoring case, and items without
                                    // className are skipped.
                                    if (serviceName.equalsIgnoreCase(currentName)) {
                                        JSONArray dataList = (JSONArray) JSON.toJSON(entry.getValue());
                                        for (int i = 0; i < dataList.size(); i++) {
                                            JSONObject itemConfig = dataList.getJSONObject(i);
                                            if (itemConfig.containsKey("className")) {
                                                String className = itemConfig.getString("className");
                                                // Class.forName with true initializes the class, so
                                                // its static initializers run during loading.
                                                loadClass(extensionClasses, resourceURL,
                                                        Class.forName(className, true, classLoader), serviceName, itemConfig);
                                            }
                                        }
                                    }
                                } else {
                                    // Interface lookup ignores the service-name keys and scans
                                    // every item of every line, keeping those whose interfaceName
                                    // equals the type's name ignoring case.
                                    Class<?> type = (Class<?>) loader;
                                    JSONArray dataList = (JSONArray) JSON.toJSON(entry.getValue());
                                    for (int i = 0; i < dataList.size(); i++) {
                                        JSONObject itemConfig = dataList.getJSONObject(i);
                                        if (itemConfig.containsKey("className")) {
                                            String interfaceName = itemConfig.getString("interfaceName");
                                            if (StringUtils.hasText(interfaceName) && type.getName().equalsIgnoreCase(interfaceName)) {
                                                String className = itemConfig.getString("className");
                                                loadClass(extensionClasses, resourceURL,
                                                        Class.forName(className, true, classLoader), loader, itemConfig);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            // A failure stops the rest of this line only: items already added from
                            // it stay, and later lines still load.
                            IllegalStateException e = new IllegalStateException(
                                    "Failed to load extension class (class line: " + line + ") in " + resourceURL + ", cause: " + t.getMessage(),
                                    t);
                            logger.error(e.getMessage(), e);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Failures opening or reading this resource are logged and loading moves on to the
            // next URL.
            logger.error("Exception occurred when loading extension class (class file: " + resourceURL + ") in " + resourceURL, t);
        }
    }

    /**
     * A null result stands for the bootstrap loader, and loadDirectory then reads system
     * resources.
     */
    private static ClassLoader findClassLoader() {
        // 为什么用这个类的类加载器？这个类是否能确定和当前线程使用的是同一个？
        return DefaultListableBeanFactory.class.getClassLoader();
    }

    /**
     * load class from the url
     *
     * @param extensionClasses
     * @param resourceURL
     * @param clazz
     * @param loader
     * @throws NoSuchMethodException
     */
    private void loadClass(List<Map<String, Object>> extensionClasses, URL resourceURL, Class<?> clazz, Object loader, JSONObject config) throws NoSuchMethodException {
        // Only a service-name loader is checked; a blank name throws IllegalStateException, which
        // loadResources catches for that line.
        if (loader instanceof String) {
            if (!StringUtils.hasText((String) loader)) {
                throw new IllegalStateException("No such extension name for the class " + loader + " in the config " + resourceURL);
            }
        }
        saveInExtensionClass(extensionClasses, clazz, loader, config);
    }

    private void saveInExtensionClass(List<Map<String, Object>> extensionClasses,
                                      Class<?> clazz, Object loader, JSONObject config) {
        Object bean = null;
        try {
            // getBean by type throws when the context has no bean of this class or more than one,
            // and both cases fall through to registering a new definition.
            bean = context.getBean(clazz);
        } catch (Exception e) {
            logger.info("not found bean {} define",clazz.getName());
        }
        if (bean == null) {
            bean = parseClassToSpringBean(loader, clazz);
        }
        Map<String, Object> dataMap = new ConcurrentHashMap<String, Object>();
        // A pair is added only when both keys exist and the value has text, so an item with no
        // such pair becomes a default entry for interface queries.
        if (config.containsKey("identifyKey1") && config.containsKey("identifyValue1")) {
            if (StringUtils.hasText(config.getString("identifyValue1"))) {
                // Values are stored as strings, so query parameters must hold equal String values;
                // a later pair with the same key overwrites an earlier one.
                dataMap.put(config.getString("identifyKey1"), config.getString("identifyValue1"));
            }
        }
        if (config.containsKey("identifyKey2") && config.containsKey("identifyValue2")) {
            if (StringUtils.hasText(config.getString("identifyValue2"))) {
                dataMap.put(config.getString("identifyKey2"), config.getString("identifyValue2"));
            }
        }
        if (config.containsKey("identifyKey3") && config.containsKey("identifyValue3")) {
            if (StringUtils.hasText(config.getString("identifyValue3"))) {
                dataMap.put(config.getString("identifyKey3"), config.getString("identifyValue3"));
            }
        }
        if (config.containsKey("identifyKey4") && config.containsKey("identifyValue4")) {
            if (StringUtils.hasText(config.getString("identifyValue4"))) {
                dataMap.put(config.getString("identifyKey4"), config.getString("identifyValue4"));
            }
        }
        if (config.containsKey("identifyKey5") && config.containsKey("identifyValue5")) {
            if (StringUtils.hasText(config.getString("identifyValue5"))) {
                dataMap.put(config.getString("identifyKey5"), config.getString("identifyValue5"));
            }
        }
        // beanObject is reserved: both matchers skip it, and a config pair using it as its key is
        // overwritten here.
        dataMap.put("beanObject", bean);
        extensionClasses.add(dataMap);
    }

    private String getFullSimpleName(Class<?> clazz) {
        String nameString = clazz.getName();
        // Each package segment becomes its lower-cased first letter, and the last segment goes
        // through ParserUtils.lowerCaseFirst. For example, com.dorritor.demo.FooService gives
        // "c.d.d." followed by that result.
        Iterator<String> iterator = Splitter.on(".").split(nameString).iterator();
        List<String> dataList = new ArrayList<String>();
        while (iterator.hasNext()) {
            String name = iterator.next();
            if (iterator.hasNext()) {
                dataList.add(name.substring(0, 1).toLowerCase());
            } else {
                dataList.add(ParserUtils.lowerCaseFirst(name));
            }
        }
        return Joiner.on(".").join(dataList);
    }

    private Object parseClassToSpringBean(Object loader, Class<?> clazz) {
        logger.info("extension class SimpleName:{} TypeName:{} CanonicalName:{} name:{}", clazz.getSimpleName(), clazz.getTypeName(), clazz.getCanonicalName(),
                clazz.getName());
        String beanName = null;
        if (loader instanceof String) {
            // A service-name loader names the bean after the service with its first letter
            // lowered; an interface loader uses the abbreviated class name.
            beanName = ParserUtils.lowerCaseFirst((String) loader);
        } else {
            beanName = this.getFullSimpleName(clazz);
        }
        boolean isUnique = true;
        // If the first name is taken, the abbreviated class name is tried. If that is also taken,
        // the suffixes 0 to 99 are tried, for example "c.d.d.fooService0". If all are taken,
        // loading fails.
        if (context.containsBean(beanName)) {
            beanName = this.getFullSimpleName(clazz);
            if (context.containsBean(beanName)) {
                isUnique = false;
                for (int i = 0; i < 100; i++) {
                    String newName = String.format("%1$s%2$d", beanName, i);
                    if (!context.containsBean(newName)) {
                        beanName = newName;
                        isUnique = true;
                        break;
                    }
                }
            }
        }
        if (!isUnique) {
            throw new IllegalStateException("Duplicate extension name for the class " + beanName + " in the config " + clazz.getName());
        }
        // The definition is built from the class alone and autowired by name, so bean properties
        // are filled from beans whose names match the property names.
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(clazz);
        GenericBeanDefinition definition = (GenericBeanDefinition) builder.getRawBeanDefinition();
        definition.setAutowireMode(GenericBeanDefinition.AUTOWIRE_BY_NAME);
        // Registers under the chosen name through the context's bean factory; the getBean call
        // then creates the bean at once.
        getRegistry().registerBeanDefinition(beanName, definition);
        return context.getBean(beanName);
    }

    public BeanDefinitionRegistry getRegistry() {
        // Needs a ConfigurableApplicationContext whose bean factory is a
        // DefaultListableBeanFactory; any other kind throws ClassCastException.
        ConfigurableApplicationContext configurableApplicationContext = (ConfigurableApplicationContext) context;
        return ((DefaultListableBeanFactory) configurableApplicationContext.getBeanFactory());
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Stored per instance, while the loaded lists are held in the static caches.
        this.context = applicationContext;
    }

}
