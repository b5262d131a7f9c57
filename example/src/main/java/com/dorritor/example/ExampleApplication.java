/*
 * Runs the library as a command-line caller. It starts a Spring context that scans the invoker
 * package and the example, and creates the goods table in an in-memory H2 database. It then sends
 * each argument pair through BaseContext.onAction as a mock POST request and prints the method,
 * body and answer. The context closes once every pair is done.
 */
package com.dorritor.example;

import com.dorritor.infrastructure.invoker.BaseContext;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Plays the library's caller: builds the Spring context and hands each request to BaseContext.onAction.
 * Arguments come in pairs: "bean.method" and its JSON body.
 */
@Configuration
@ComponentScan({"com.dorritor.infrastructure.invoker", "com.dorritor.example"})
public class ExampleApplication {

    /**
     * The template GoodsMapperImpl runs its statements on, over an in-memory H2 database.
     */
    @Bean
    public NamedParameterJdbcTemplate jdbcTemplate() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
        // DriverManagerDataSource opens a new connection for each use, so without it the table
        // would be gone by the next statement.
        NamedParameterJdbcTemplate jdbcTemplate = new NamedParameterJdbcTemplate(new DriverManagerDataSource("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1"));
        jdbcTemplate.getJdbcTemplate().execute("create table goods(name varchar(20), qty int)");
        return jdbcTemplate;
    }

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleApplication.class)) {
            // The i + 1 < args.length test drops an unpaired last argument, so five arguments make
            // two requests.
            for (int i = 0; i + 1 < args.length; i += 2) {
                MockHttpServletRequest request = new MockHttpServletRequest("POST", "/service");
                request.setParameter("method", args[i]);
                request.setParameter("ent_id", "1001");
                // These fixed ent_id and user_id parameters are what the session is built from for
                // every request.
                request.setParameter("user_id", "7");
                String answer = BaseContext.onAction(request, args[i + 1]);
                System.out.println("method: " + args[i]);
                System.out.println("body:   " + args[i + 1]);
                System.out.println("answer: " + answer);
            }
        }
    }
}
