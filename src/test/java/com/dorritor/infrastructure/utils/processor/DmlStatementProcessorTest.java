/*
 * Compiles a mapper interface at test time with the system Java compiler and the test class path,
 * so that annotation processors found there write GoodsMapperImpl.java next to the class files.
 * The compiled classes are loaded through a child class loader into a Spring context. That context
 * scans the mapper package and is given a NamedParameterJdbcTemplate over an in-memory H2
 * database. The generated bean is then driven through the GoodsStore interface. A second test
 * forces MyAnnotationProcessor and expects the compilation to fail.
 */
package com.dorritor.infrastructure.utils.processor;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class DmlStatementProcessorTest {

    /**
     * What the compiled mapper offers, so that the test can call it; the mapper re-declares each method.
     */
    public interface GoodsStore {
        /**
         * The test's own class loader holds this interface, and the compiled mapper extends it, so
         * both loaders share one type that getBean can look up.
         */
        void insert(Map<String, Object> goods);

        List<Map<String, Object>> list(String name);

        Map<String, Object> first(Integer qty);

        List<Map<String, Object>> all();
    }

    private static final String MAPPER = "package demo.mapper;\n"
            + "import com.dorritor.infrastructure.utils.annotation.*;\n"
            + "import java.util.List;\nimport java.util.Map;\n"
            + "@DmlStatement(tableName = \"goods\")\n"
            + "public interface GoodsMapper extends " + GoodsStore.class.getCanonicalName() + " {\n"
            + "    @InsertStatement(\"insert into goods(name, qty) values(:name, :qty)\")\n"
            + "    void insert(Map<String, Object> goods);\n"
            + "    @SelectStatement(\"select name, qty from goods where 1=1${ and name = :name} order by name\")\n"
            + "    List<Map<String, Object>> list(String name);\n"
            + "    @SelectStatement(\"select name, qty from goods where qty >= :qty order by qty\")\n"
            + "    Map<String, Object> first(Integer qty);\n"
            + "    @SelectStatement(\"select name from goods order by qty\")\n"
            + "    @Deprecated\n"
            + "    List<Map<String, Object>> all();\n"
            + "}\n";

    /**
     * Writes the source into the package's folder path under src, then compiles with -d and -s
     * both pointing at classes, so class files and generated sources land together. Extra options
     * come before the file name. Null streams send compiler output to the standard streams, and
     * the method returns true only for exit code 0.
     */
    private static boolean compile(Path dir, String source, String... options) throws Exception {
        Path file = dir.resolve("src/demo/mapper/GoodsMapper.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, source);
        Files.createDirectories(dir.resolve("classes"));
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // The test class path gives the compiler the annotations, the processors and GoodsStore.
        List<String> args = new ArrayList<>(List.of("-classpath", System.getProperty("java.class.path"),
                "-d", dir.resolve("classes").toString(), "-s", dir.resolve("classes").toString()));
        args.addAll(List.of(options));
        args.add(file.toString());
        return javac.run(null, null, null, args.toArray(new String[0])) == 0;
    }

    @Test
    void generatedMapperRunsItsStatements(@TempDir Path dir) throws Exception {
        assertTrue(compile(dir, MAPPER));
        assertTrue(Files.exists(dir.resolve("classes/demo/mapper/GoodsMapperImpl.java")));

        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, which matters
        // because DriverManagerDataSource opens a new connection for each call.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:goods;DB_CLOSE_DELAY=-1");
        NamedParameterJdbcTemplate jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        jdbcTemplate.getJdbcTemplate().execute("create table goods(name varchar(20), qty int)");
        // The parent is the test's loader, so GoodsStore resolves to the same Class object; with
        // any other parent, getBean(GoodsStore.class) would find no match.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{dir.resolve("classes").toUri().toURL()}, getClass().getClassLoader());
             AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Set before scan so that component scanning reads the compiled classes through the
            // child loader.
            context.setClassLoader(loader);
            context.registerBean("jdbcTemplate", NamedParameterJdbcTemplate.class, () -> jdbcTemplate);
            context.scan("demo.mapper");
            context.refresh();
            GoodsStore mapper = context.getBean(GoodsStore.class);

            mapper.insert(Map.of("name", "pen", "qty", 3));
            mapper.insert(Map.of("name", "ink", "qty", 5));
            // H2 reports column labels in upper case, hence NAME and QTY.
            assertEquals("[{NAME=pen, QTY=3}]", mapper.list("pen").toString());
            // With name null the optional fragment is dropped, so both rows come back sorted by
            // name.
            assertEquals("[{NAME=ink, QTY=5}, {NAME=pen, QTY=3}]", mapper.list(null).toString());
            assertEquals("{NAME=ink, QTY=5}", mapper.first(4).toString());
            // No row has qty >= 9, and the single-map method then returns an empty map, not null.
            assertTrue(mapper.first(9).isEmpty());
            // Ordered by qty: pen (3) comes before ink (5).
            assertEquals("[{NAME=pen}, {NAME=ink}]", mapper.all().toString());
        }
    }

    @Test
    void myAnnotationProcessorStopsTheCompilation(@TempDir Path dir) throws Exception {
        // The interface has no @DmlStatement, and with MyAnnotationProcessor forced the compiler
        // must return a nonzero exit code.
        assertFalse(compile(dir, "package demo.mapper; public interface GoodsMapper {}",
                "-processor", MyAnnotationProcessor.class.getName()));
    }
}
