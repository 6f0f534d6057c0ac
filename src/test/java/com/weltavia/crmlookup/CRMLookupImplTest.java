/*
 * Exercises each lookup of CRMLookupImpl against a database reached over JDBC, seeding it through
 * a JdbcTemplate built on the same DriverManagerDataSource the lookup uses. setUp empties the
 * tables and writes one customer, two accounts and three subscriptions. Tests then add MDN rows
 * through atlysMdn (access_line_nbr_asgm) or brmMdn (mdn_history1) before calling a lookup.
 * Results are checked field by field with assertAda, assertBob and assertSubscription. Unknown ids
 * must raise IllegalArgumentException, and the MDN tests also cover which table wins when both
 * hold a number and calls made from many threads.
 */
package com.weltavia.crmlookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.weltavia.crmlookup.models.Account;
import com.weltavia.crmlookup.models.Customer;
import com.weltavia.crmlookup.models.Subscription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Runs the lookups against the stand-in CRM database that stubs/crm-db.sh starts; the
 * environment variable CRM_DB_URL points elsewhere.
 */
public class CRMLookupImplTest {

    /**
     * Read once when the class loads; the sql_mode=ORACLE session variable makes MariaDB accept
     * Oracle-style SQL in every connection it opens.
     */
    private static final String URL = System.getenv().getOrDefault("CRM_DB_URL",
            "jdbc:mariadb://127.0.0.1:3307/crm?user=crm&password=crm&sessionVariables=sql_mode=ORACLE");

    private CRMLookupImpl lookup;
    private JdbcTemplate db;

    /**
     * Runs before every test, so each one starts from the same rows and MDN rows added by one test
     * never reach the next. The fixture puts client 100 at the top, accounts 200 (number 0500,
     * flag Y) and 300 (7700, N) under it, subscriptions 210 (0511) and 220 (8822) under 200, and
     * 310 (9933) under 300.
     */
    @Before
    public void setUp() {
        DriverManagerDataSource dataSource = new DriverManagerDataSource(URL);
        lookup = new CRMLookupImpl();
        lookup.setDataSource(dataSource);
        db = new JdbcTemplate(dataSource);
        for (String table : new String[] {"client", "account_lvl_attr", "sub_lvl_attr", "customer_lvl_attr",
                "access_line_nbr_asgm", "mdn_history1"}) {
            db.update("delete from " + table);
        }
        insert("client", 100, "Y", null, null, null);
        insert("customer_lvl_attr", 100);
        // an Atlys account with two subscriptions, and a BRM account with one
        insert("client", 200, "Y", "Ada", "Lovelace", "ada@example.com");
        insert("account_lvl_attr", 200, "0500", 100);
        insert("client", 300, "N", "Bob", "Brown", "bob@example.com");
        insert("account_lvl_attr", 300, "7700", 100);
        insert("client", 210, "Y", null, null, null);
        insert("sub_lvl_attr", 210, "0511", 200);
        insert("client", 220, "N", null, null, null);
        insert("sub_lvl_attr", 220, "8822", 200);
        insert("client", 310, "N", null, null, null);
        insert("sub_lvl_attr", 310, "9933", 300);
    }

    private void insert(String table, Object... values) {
        // No column list is given, so values must follow the table's column order. Three values
        // give "(?, ?, ?)"; at least one value is needed, because repeat throws on a negative
        // count.
        db.update("insert into " + table + " values (?" + ", ?".repeat(values.length - 1) + ")", values);
    }

    /**
     * Dates are yyyyMMdd strings, and a null expiry date leaves the assignment open.
     */
    private void atlysMdn(String subNumber, String mdn, String personId, String effDt, String exprDt) {
        insert("access_line_nbr_asgm", subNumber, mdn, personId, effDt, exprDt);
    }

    /**
     * The start time is a "yyyy-MM-dd HH:mm:ss" string, as the tests pass it.
     */
    private void brmMdn(String subNumber, String mdn, String startt) {
        insert("mdn_history1", subNumber, mdn, startt);
    }

    /**
     * Matches the client row for id 200 in setUp, whose flag Y goes with both atlys and staged
     * being true.
     */
    private static void assertAda(Account account) {
        assertEquals(Long.valueOf(200), account.getId());
        assertEquals("0500", account.getAccountNumber());
        assertTrue(account.isAtlys());
        assertEquals("Ada", account.getFirstName());
        assertEquals("Lovelace", account.getLastName());
        assertEquals("ada@example.com", account.getEmail());
        assertTrue(account.isStaged());
    }

    private static void assertBob(Account account) {
        assertEquals(Long.valueOf(300), account.getId());
        assertEquals("7700", account.getAccountNumber());
        assertFalse(account.isAtlys());
        assertEquals("Bob", account.getFirstName());
        assertEquals("Brown", account.getLastName());
        assertEquals("bob@example.com", account.getEmail());
        assertFalse(account.isStaged());
    }

    /**
     * Checks only id, number and the two flags; a Subscription's other fields are not compared.
     */
    private static void assertSubscription(Subscription subscription, long id, String number, boolean atlys, boolean staged) {
        assertEquals(Long.valueOf(id), subscription.getId());
        assertEquals(number, subscription.getSubscriptionId());
        assertEquals(atlys, subscription.isAtlys());
        assertEquals(staged, subscription.isStaged());
    }

    @Test
    public void getSimpleAccount() {
        assertAda(lookup.getSimpleAccount("200"));
    }

    @Test
    public void getSimpleSubscription() {
        assertSubscription(lookup.getSimpleSubscription("220"), 220, "8822", false, false);
    }

    @Test
    public void getSimpleSubscriptionsByCrmAccountId() {
        List<String> numbers = new ArrayList<String>();
        for (Subscription subscription : lookup.getSimpleSubscriptionsByCrmAccountId("200")) {
            numbers.add(subscription.getSubscriptionId());
        }
        // The lookup guarantees no order, so the numbers are sorted into natural order before the
        // comparison.
        numbers.sort(null);
        assertEquals(List.of("0511", "8822"), numbers);
        // Client 100 is no sub_lvl_attr parent, so the result is an empty list, not an exception.
        assertTrue(lookup.getSimpleSubscriptionsByCrmAccountId("100").isEmpty());
    }

    @Test
    public void getSimpleAccountByMDN() {
        // MDN 5551000 maps to number 0511, so the lookup runs subscription 210 to account 200.
        atlysMdn("0511", "5551000", "P1", "20200101", null);
        assertAda(lookup.getSimpleAccountByMDN("5551000"));
    }

    @Test
    public void getSimpleSubscriptionByMDN() {
        brmMdn("9933", "5552000", "2021-03-04 15:30:00");
        assertSubscription(lookup.getSimpleSubscriptionByMDN("5552000"), 310, "9933", false, false);
    }

    @Test
    public void getSimpleAccountByBillingAccountNumber() {
        assertBob(lookup.getSimpleAccountByBillingAccountNumber("7700"));
    }

    @Test
    public void getSimpleSubscriptionByBillingSubscriptionNumber() {
        // Billing number 0511 belongs to subscription 210, whose client row has flag Y.
        assertSubscription(lookup.getSimpleSubscriptionByBillingSubscriptionNumber("0511"), 210, "0511", true, true);
    }

    @Test
    public void getSimpleSubscriptionByAccountIdAndBillingSubscriptionNumber() {
        // 8822 does belong to account 200, so this pair resolves; paired with account 300 it fails
        // below.
        assertSubscription(lookup.getSimpleSubscriptionByAccountIdAndBillingSubscriptionNumber("200", "8822"),
                220, "8822", false, false);
    }

    @Test
    public void getSimpleAccountBySubscriptionId() {
        assertBob(lookup.getSimpleAccountBySubscriptionId("310"));
    }

    @Test
    public void getSimpleCustomerByAccountId() {
        // Account 300's parent in account_lvl_attr is client 100.
        Customer customer = lookup.getSimpleCustomerByAccountId("300");
        assertEquals(Long.valueOf(100), customer.getId());
        assertTrue(customer.isStaged());
    }

    @Test
    public void getSimpleMDNBySubscriptionId() {
        atlysMdn("0511", "5551000", "P1", "20200101", null);
        assertEquals("5551000", lookup.getSimpleMDNBySubscriptionId("210"));
    }

    /**
     * fail throws an AssertionError, which this catch does not take, so a call that returns
     * normally fails the test; any other exception propagates and errors it.
     */
    private void assertIllegalArgument(Runnable call) {
        try {
            call.run();
            fail("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void unknownIdsAreIllegalArguments() {
        assertIllegalArgument(() -> lookup.getSimpleAccount("999"));
        assertIllegalArgument(() -> lookup.getSimpleSubscription("999"));
        assertIllegalArgument(() -> lookup.getSimpleAccountByBillingAccountNumber("999"));
        assertIllegalArgument(() -> lookup.getSimpleSubscriptionByBillingSubscriptionNumber("999"));
        assertIllegalArgument(() -> lookup.getSimpleSubscriptionByAccountIdAndBillingSubscriptionNumber("300", "8822"));
        assertIllegalArgument(() -> lookup.getSimpleAccountBySubscriptionId("999"));
        assertIllegalArgument(() -> lookup.getSimpleCustomerByAccountId("999"));
        // an MDN that neither billing system knows, and one whose number has no CRM subscription
        brmMdn("4444", "5559000", "2021-03-04 15:30:00");
        for (String mdn : new String[] {"5550000", "5559000"}) {
            assertIllegalArgument(() -> lookup.getSimpleAccountByMDN(mdn));
            assertIllegalArgument(() -> lookup.getSimpleSubscriptionByMDN(mdn));
        }
    }

    /**
     * Checks both MDN lookups so that they agree on which system won.
     */
    private void assertMdnChooses(String mdn, String subNumber, long accountId) {
        assertEquals(subNumber, lookup.getSimpleSubscriptionByMDN(mdn).getSubscriptionId());
        assertEquals(Long.valueOf(accountId), lookup.getSimpleAccountByMDN(mdn).getId());
    }

    @Test
    public void mdnLookupsChooseBetweenAtlysAndBrm() throws Exception {
        // Each case uses a fresh MDN so that rows from earlier cases cannot affect its outcome.
        atlysMdn("0511", "5551001", "P1", "20200101", null);
        assertMdnChooses("5551001", "0511", 200);
        brmMdn("9933", "5551002", "2021-03-04 15:30:00");
        assertMdnChooses("5551002", "9933", 300);
        // an open Atlys assignment wins over a newer BRM record
        atlysMdn("0511", "5551003", "P1", "20200101", null);
        brmMdn("9933", "5551003", "2021-03-04 15:30:00");
        assertMdnChooses("5551003", "0511", 200);
        // an expired one loses to it
        atlysMdn("0511", "5551004", "P1", "20200101", "20210101");
        brmMdn("9933", "5551004", "2021-03-04 15:30:00");
        assertMdnChooses("5551004", "9933", 300);
        // a BRM record of the Atlys effective day is not newer, whatever its hour
        atlysMdn("0511", "5551005", "P1", "20210304", "20210401");
        brmMdn("9933", "5551005", "2021-03-04 15:00:00");
        assertMdnChooses("5551005", "0511", 200);
        // Atlys assignments made by the migration are left out
        atlysMdn("0511", "5551006", "AP2_MIGR", "20200101", null);
        brmMdn("9933", "5551006", "2021-03-04 15:30:00");
        assertMdnChooses("5551006", "9933", 300);
        // lookups that run at once read their dates apart
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<Subscription>> results = pool.invokeAll(Collections.nCopies(400,
                (Callable<Subscription>) () -> lookup.getSimpleSubscriptionByMDN("5551004")));
        pool.shutdown();
        for (Future<Subscription> result : results) {
            // Future.get rethrows any exception a call raised, wrapped in ExecutionException, so a
            // failing call also fails the test.
            assertEquals("9933", result.get().getSubscriptionId());
        }
    }

    @Test
    public void getSimpleMDNBySubscriptionIdBranches() {
        // BRM: the newest record of the number
        brmMdn("9933", "5552001", "2020-01-01 10:00:00");
        brmMdn("9933", "5552002", "2021-03-04 15:30:00");
        assertEquals("5552002", lookup.getSimpleMDNBySubscriptionId("310"));
        // no MDN row in either system
        assertNull(lookup.getSimpleMDNBySubscriptionId("220"));
        // The Atlys row is for number 0999, not 0511, so subscription 210 still finds no MDN and
        // gets null.
        atlysMdn("0999", "5551000", "P1", "20200101", null);
        assertNull(lookup.getSimpleMDNBySubscriptionId("210"));
        // no billing number, or several
        assertIllegalArgument(() -> lookup.getSimpleMDNBySubscriptionId("999"));
        // Two sub_lvl_attr rows give subscription 230 two billing numbers, which must be rejected
        // rather than resolved to either one.
        insert("sub_lvl_attr", 230, "0531", 200);
        insert("sub_lvl_attr", 230, "0532", 200);
        assertIllegalArgument(() -> lookup.getSimpleMDNBySubscriptionId("230"));
    }
}
