/*
 * Calls SecurityUtil and SecurityUtilAG directly, using the fixtures' directory, an H2 data source
 * on the same in-memory database, and the AllegroGraph store. libraryCalls checks a bind, a bind
 * followed by an attribute read, a parameterized SQL query and a store query. queryRules checks
 * that a failing SQL query throws and that a quote in a bound value is escaped.
 */
package edu.ucsd.library.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The library calls of SecurityUtil and SecurityUtilAG, as a caller makes them. */
class SecurityUtilTest
{
    static Fixtures fx;
    /**
     * Created when the class loads; setUp sets its URL and user before any test uses it.
     */
    static JdbcDataSource ds = new JdbcDataSource();

    @BeforeAll
    static void setUp() throws Exception
    {
        fx = new Fixtures();
        ds.setURL(Fixtures.DB_URL);
        ds.setUser("sa");
    }

    @AfterAll
    static void tearDown()
    {
        fx.close();
    }

    @Test
    void libraryCalls() throws Exception
    {
        String url = Fixtures.url(fx.ad);
        // Takes a full DN rather than a bare user name, plus the directory URL.
        assertTrue(SecurityUtil.authenticate("cn=jdoe" + Fixtures.AD_USERS, "secret", url));
        // The memberOf values come back with the upper-case CN= prefix and the rest of each DN
        // removed, while the lower-case cn= is kept.
        assertEquals(Arrays.asList("Catalogers", "cn=lower"),
            SecurityUtil.authenticateAndQuery("cn=jdoe" + Fixtures.AD_USERS, "secret", url, "memberOf"));
        // placeholders bound in list order
        assertEquals(Arrays.asList("1001"), SecurityUtil.authorize(ds,
            "SELECT e.employee_id FROM employee e JOIN employee_group g ON g.employee_id = e.employee_id"
            + " WHERE e.username = ? AND g.group_name = ?", Arrays.<Object>asList("jdoe", "digital")));
        // The store is chosen inside SecurityUtilAG, so the data source argument is null; ORDER BY
        // fixes the list order for the comparison.
        assertEquals(Arrays.asList("curator", "editor"), SecurityUtilAG.authorize(null,
            "SELECT ?r WHERE { ?u dev:uid \"#\" ; dev:role ?r } ORDER BY ?r", Arrays.<Object>asList("asmith")));
    }

    @Test
    void queryRules() throws Exception
    {
        // a failing query is thrown to the caller
        assertThrows(SQLException.class, () -> SecurityUtil.authorize(ds,
            "SELECT employee_id FROM no_such_table WHERE username = ?", Arrays.<Object>asList("jdoe")));
        // the quote in the user id is escaped, so it cannot end the query's literal
        List roles = SecurityUtilAG.authorize(null, "SELECT ?r WHERE { ?u dev:uid '#' ; dev:role ?r }",
            Arrays.<Object>asList("o'brien"));
        // Only reader, o'brien's role, comes back, so the whole user id was matched as one
        // literal.
        assertEquals(Arrays.asList("reader"), roles);
    }
}
