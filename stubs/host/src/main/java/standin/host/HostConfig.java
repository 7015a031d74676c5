/* Stand-in for the host platform: the Spring context the host runs the plug-in in. */
package standin.host;

import com.valdador.plugin.framework.Plugin;

import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Scans the plug-in and the stand-in services; the database comes from the settings
 * plusksef.db.url|user|password, and Hibernate creates or updates the plug-in's tables at start.
 */
@Configuration
@ComponentScan({ "com.valdador.plugin.plusksef", "standin.host" })
@EnableTransactionManagement
public class HostConfig {

    static final String PLUGIN_KEY = "com.valdador.plugin-plus-ksef";
    static final String PLUGIN_PACKAGE = "com.valdador.plugin.plusksef";

    @Bean
    public DataSource dataSource() {
        return new DriverManagerDataSource(System.getProperty("plusksef.db.url", "jdbc:postgresql://127.0.0.1:5432/postgres"),
                System.getProperty("plusksef.db.user", "postgres"), System.getProperty("plusksef.db.password", ""));
    }

    @Bean
    public LocalSessionFactoryBean sessionFactory(DataSource dataSource) {
        LocalSessionFactoryBean factory = new LocalSessionFactoryBean();
        factory.setDataSource(dataSource);
        factory.setPackagesToScan(PLUGIN_PACKAGE);
        Properties properties = new Properties();
        properties.setProperty("hibernate.hbm2ddl.auto", "update");
        properties.setProperty("hibernate.jdbc.log.warnings", "false");
        factory.setHibernateProperties(properties);
        return factory;
    }

    @Bean
    public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
        return new HibernateTransactionManager(sessionFactory);
    }

    @Bean
    public Plugin plugin() {
        return () -> PLUGIN_KEY;
    }
}
