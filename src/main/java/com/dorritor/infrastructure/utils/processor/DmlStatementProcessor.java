/*
 * Generates, at compile time, an implementation class for each type marked with DmlStatement.
 * process reads javac's source tree of the type, and getMethodDefine turns each declared method
 * into a map of placeholder values. onProcessorIServiceImpl fills a per-method template with each
 * map, joins the results into methodList and fills the class template with them. onGenerate then
 * writes the text through the Filer as a new source file named after the type plus Impl. Both
 * templates are read again from the processor's classpath for every type.
 */
package com.dorritor.infrastructure.utils.processor;

import com.dorritor.infrastructure.utils.annotation.DmlStatement;
import com.dorritor.infrastructure.utils.tools.ReleaseUtil;
import com.dorritor.infrastructure.utils.tools.StringUtil;
import com.sun.source.tree.Tree;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.model.JavacElements;
import com.sun.tools.javac.processing.JavacProcessingEnvironment;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.Names;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

@SupportedAnnotationTypes("com.dorritor.infrastructure.utils.annotation.DmlStatement")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class DmlStatementProcessor extends AbstractProcessor {
    /**
     * Each message goes both to standard output and to the compiler as a NOTE diagnostic.
     */
    private void outMessage(final String message) {
        System.out.println(message);
        processingEnv.getMessager().printMessage(Diagnostic.Kind.NOTE, message);
    }

    /**
     * Reads a classpath resource as UTF-8 and returns its text with every line, the last one
     * included, ended by '\n'. An IOException is printed, and whatever was read so far is
     * returned; a missing resource gives a null stream, and the InputStreamReader constructor then
     * throws NullPointerException, which is not caught here.
     */
    private String getTemplate(final String path, final DmlStatement option) {
        outMessage(String.format("开始装入模版文件:%1$s", DmlStatementProcessor.class.getResource(path)));
        StringBuilder buffer = new StringBuilder();
        InputStream in = DmlStatementProcessor.class.getResourceAsStream(path);
        try (BufferedReader bfReader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            for (String line = bfReader.readLine(); line != null; line = bfReader.readLine()) {
                buffer.append(line).append('\n');
            }
            ReleaseUtil.release(bfReader);
            ReleaseUtil.release(in);
        } catch (IOException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return buffer.toString();
    }

    /**
     * Returns the source text of the right-hand side of the last argument, or null when there are
     * no arguments; each argument must be a name = value assignment, since it is cast to JCAssign.
     */
    private String getStatementValue(final TreeMaker treeMaker, final Names names, final JCTree.JCAnnotation annotation) {
        AtomicReference<String> dataRef = new AtomicReference<>();
        annotation.getArguments().forEach(argument -> {
            JCTree.JCAssign jcAssign = (JCTree.JCAssign) argument;
            dataRef.set(jcAssign.rhs.toString());
        });
        return dataRef.get();
    }

    /**
     * Builds one map per method declaration and skips every other kind of member. The keys
     * methodType, methodName, methodThrow, paramsList, InitBlock, doMethod, return, finish and,
     * when a statement annotation is found, statementSQL are the values used to fill the
     * per-method template.
     */
    private List<Map<String, String>> getMethodDefine(final TreeMaker treeMaker, final Names names, final List<JCTree> memberList) {
        List<Map<String, String>> configList = new ArrayList<>();
        for (JCTree item : memberList) {
            if (!item.getKind().equals(Tree.Kind.METHOD)) {
                continue;
            }
            JCTree.JCMethodDecl jcMethod = (JCTree.JCMethodDecl) item;
            Map<String, String> methodConfig = new HashMap<>();
            configList.add(methodConfig);
            String returnType = jcMethod.getReturnType().toString();
            List<JCTree.JCExpression> throwList = jcMethod.getThrows();
            methodConfig.put("methodType", returnType);
            methodConfig.put("methodName", jcMethod.getName().toString());
            // This is empty when there is no throws clause; otherwise it is a leading space, the
            // word throws and the text of the list.
            methodConfig.put("methodThrow", throwList.size() > 0 ? String.format(" throws %1$s", throwList) : "");
            List<JCTree.JCVariableDecl> variableList = jcMethod.getParameters();
            StringBuffer paraBuffer = new StringBuffer();
            StringBuffer initBuffer = new StringBuffer();
            String variableType = "";
            String variableName = "";
            for (Iterator<JCTree.JCVariableDecl> iterator = variableList.iterator(); iterator.hasNext(); ) {
                JCTree.JCVariableDecl variable = iterator.next();
                variableType = variable.getType().toString();
                variableName = variable.getName().toString();
                // Parameters are joined by a comma with no space, so (Long id, String name)
                // becomes "Long id,String name".
                paraBuffer.append(String.format("%1$s %2$s%3$s", variableType, variableName, iterator.hasNext() ? "," : ""));
                // Only a parameter whose printed type equals Map<String, Object> is merged with
                // putAll; any other is put under its own name, so Long id gives
                // paramsMap.put("id",id);.
                if (("Map<String, Object>").equals(variableType)) {
                    initBuffer.append(String.format("\t\tparamsMap.putAll(%1$s);\n", variable.getName()));
                } else {
                    initBuffer.append(String.format("\t\tparamsMap.put(\"%1$s\",%1$s);\n", variable.getName()));
                }
            }
            methodConfig.put("InitBlock", String.format("\n%1$s", initBuffer.toString()));
            methodConfig.put("paramsList", paraBuffer.toString());
            String statementValue = "";
            JCTree.JCModifiers jcModifiers = jcMethod.getModifiers();
            List<JCTree.JCAnnotation> annotationList = jcModifiers.getAnnotations();
            // 默认按更新语句处理
            methodConfig.put("return", "");
            methodConfig.put("finish", "");
            methodConfig.put("doMethod", "onUpdate");
            // The annotation's simple name picks the statement kind; the type must be a plain
            // identifier, because a qualified name is not a JCIdent and the cast throws
            // ClassCastException.
            for (JCTree.JCAnnotation annotation : annotationList) {
                JCTree.JCIdent jcIdent = (JCTree.JCIdent) annotation.getAnnotationType();
                if (jcIdent.name.contentEquals("InsertStatement")) {
                    statementValue = getStatementValue(treeMaker, names, annotation);
                } else if (jcIdent.name.contentEquals("UpdateStatement")) {
                    statementValue = getStatementValue(treeMaker, names, annotation);
                } else if (jcIdent.name.contentEquals("DeleteStatement")) {
                    statementValue = getStatementValue(treeMaker, names, annotation);
                } else if (jcIdent.name.contentEquals("SelectStatement")) {
                    statementValue = getStatementValue(treeMaker, names, annotation);
                    // Only SelectStatement switches the generated call to onQuery; Insert, Update
                    // and Delete keep onUpdate.
                    methodConfig.put("doMethod", "onQuery");
                    // For a Map<String, Object> return, the rows are held in dataList and the
                    // first row, or a new empty HashMap when there are none, is returned; any
                    // other return type returns the onQuery result directly.
                    if (("Map<String, Object>").equals(returnType)) {
                        methodConfig.put("return", "List<Map<String,Object>> dataList = ");
                        methodConfig.put("finish", "return dataList.stream().findFirst().isPresent()?dataList.stream().findFirst().get():new HashMap<>();");
                    } else {
                        methodConfig.put("return", "return ");
                    }
                }
                // statementValue carries over between the annotations of one method, so a method
                // with no statement annotation gets no statementSQL key.
                if (!StringUtil.isEmpty(statementValue)) {
                    methodConfig.put("statementSQL", statementValue);
                }
            }
        }
        return configList;
    }

    /**
     * Fills NormalMapperItem.jet once per method map and NormalMapperImpl.jet once with configMap,
     * using ${ and } as placeholder delimiters; the joined method text goes in under methodList.
     */
    private void onProcessorIServiceImpl(final Map<String, String> configMap, final DmlStatement option, final List<Map<String, String>> paramsList) throws IOException {
        outMessage(String.format("开始生成接口文件:%1$s", configMap.get("modelname")));
        String templateImpl = getTemplate("/jet/mapper/NormalMapperImpl.jet", option);
        String templateItem = getTemplate("/jet/mapper/NormalMapperItem.jet", option);

        StringBuffer buffer = new StringBuffer();
        // A null or empty list leaves methodList as an empty string.
        if (paramsList != null && paramsList.size() > 0) {
            for (Map<String, String> methodMap : paramsList) {
                String content = StringUtil.parseNameHolder("${", "}", templateItem, methodMap);
                buffer.append(content);
            }
        }
        configMap.put("methodList", buffer.toString());
        String content = StringUtil.parseNameHolder("${", "}", templateImpl, configMap);
        // For a class named com.a.UserMapper, the generated type is com.a.UserMapperImpl.
        onGenerate(String.format("%1$s.%2$sImpl", configMap.get("packageName"), configMap.get("basename")), content);
    }

    /**
     * createSourceFile throws an IOException if the same type name was already created in this
     * compilation; try-with-resources closes the writer, which flushes the content.
     */
    private void onGenerate(final String builderClassName, final String content) throws IOException {
        JavaFileObject builderFile = processingEnv.getFiler().createSourceFile(builderClassName);
        try (PrintWriter out = new PrintWriter(builderFile.openWriter())) {
            out.print(content);
        }
    }

    private void writeBuilderFile(final String className, final DmlStatement option, final List<Map<String, String>> paramsList) throws IOException {
        String packageName = null;
        // com.a.UserMapper gives the package com.a and the simple name UserMapper; a class with no
        // dot gives lastDot -1, so packageName stays null and substring(0) keeps the whole name.
        int lastDot = className.lastIndexOf('.');
        if (lastDot > 0) {
            packageName = className.substring(0, lastDot);
        }
        String simpleClassName = className.substring(lastDot + 1);
        // These keys fill NormalMapperImpl.jet; modelname and basename get the same simple name,
        // and beanName gets the jdbcTemplate attribute, which defaults to jdbcTemplate.
        final Map<String, String> context = new HashMap<>();
        context.put("packageName", packageName);
        context.put("modelname", simpleClassName);
        context.put("basename", simpleClassName);
        context.put("beanName", option.jdbcTemplate());
        context.put("statementSQL", option.jdbcTemplate());
        onProcessorIServiceImpl(context, option, paramsList);
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        System.out.println("。。。。。。。。。。。。。。。。。。。。onProcessorIService");
        // These casts need javac's own implementation classes; with any other processing
        // environment they throw ClassCastException.
        JavacElements elementUtils = (JavacElements) processingEnv.getElementUtils();
        Context context = ((JavacProcessingEnvironment) processingEnv).getContext();
        TreeMaker treeMaker = TreeMaker.instance(context);
        Names names = Names.instance(context);
        System.out.println("onProcessorIService1");
        // DmlStatement targets types only, so each element here is a type, and each one found in
        // this round gives one generated file.
        Set<? extends Element> optionSet = roundEnv.getElementsAnnotatedWith(DmlStatement.class);
        optionSet.forEach(
                element -> {
                    DmlStatement option = element.getAnnotation(DmlStatement.class);
                    Type.ClassType classType = (Type.ClassType) element.asType();
                    String className = classType.toString();
                    JCTree.JCClassDecl jcClassDecl = (JCTree.JCClassDecl) elementUtils.getTree(element);
                    List<JCTree> memberList = jcClassDecl.getMembers();
                    List<Map<String, String>> configList = getMethodDefine(treeMaker, names, memberList);
                    System.out.println("onProcessorIService2");
                    try {
                        outMessage(String.format("开始处理:%1$s 表名:%2$s 主键:%3$s", className, option.tableName(), option.keyName(), option.jdbcTemplate()));
                        writeBuilderFile(className, option, configList);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
        );
        // Returning true claims DmlStatement, so later processors are not offered it.
        return true;
    }
}
