/*
 * Answers read-only CRM lookups by running parameterized SQL through a Spring SimpleJdbcTemplate,
 * which setDataSource builds and which must be in place before any lookup is called. Each public
 * method runs one or more queries and maps rows with a nested row mapper into Account,
 * Subscription or Customer. A Spring empty-result exception is turned into
 * IllegalArgumentException. The MDN lookups first read the latest record for the number from two
 * sources, access_line_nbr_asgm (Atlys) and mdn_history1 (BRM), pick one as the active
 * subscription number, then query by it. isAtlys, a leading "0" test, decides which source a
 * number belongs to and sets the atlys flag on mapped models.
 */
package com.weltavia.crmlookup;

import com.weltavia.crmlookup.models.Account;
import com.weltavia.crmlookup.models.Customer;
import com.weltavia.crmlookup.models.MDNSubRecord;
import com.weltavia.crmlookup.models.Subscription;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class CRMLookupImpl implements CRMLookup{

	/**
	 * Null until setDataSource runs; every lookup dereferences it.
	 */
	private SimpleJdbcTemplate template;
	private Logger logger = Logger.getLogger(CRMLookupImpl.class);
	// person id on Atlys number assignments that were created by a migration
	private static final String PERSON_ID_INDICATING_MIGRATION = "AP2_MIGR";

	/**
	 * The CRM account id is matched against account_lvl_attr.client_id and joined to client for
	 * the name and email. queryForObject expects exactly one row: zero rows becomes
	 * IllegalArgumentException, while more than one row raises a different Spring exception that
	 * is not caught here.
	 */
	public Account getSimpleAccount(String crmAccountId) {

			String sql = "select account.client_id, account.account_nbr, client.master_db, client.first_name, client.last_name, client.email_address "+
							"from account_lvl_attr account, client client where account.client_id = client.client_id and account.client_id = ?";

			try {
				return template.queryForObject(sql, new AccountRowMapper(), crmAccountId);
			} catch (EmptyResultDataAccessException e) {
				throw new IllegalArgumentException("The CRM account ID ["+crmAccountId+"] is not a valid ID for this environment.",
                        e);
			}
	}

	/**
	 * The CRM subscription id is sub_lvl_attr.client_id; sub_id is the billing system number,
	 * whose leading character later sets the atlys flag.
	 */
	public Subscription getSimpleSubscription(String crmSubscriptionId) {
	    
        String sql = "select sub.client_id, sub.sub_id, client.master_db from sub_lvl_attr sub, client client where sub.client_id = client.client_id and sub.client_id = ?";
            
            try {
                return this.template.queryForObject(sql, new SubscriptionRowMapper(), crmSubscriptionId);
            } catch (EmptyResultDataAccessException e) {
                throw new IllegalArgumentException("The CRM subscription ID ["+crmSubscriptionId+"] is not a valid ID for this environment.",
                        e);
            }
    }
	
	/**
	 * Matches on sub.account_client_id and returns an empty list, not an exception, when the
	 * account has no subscriptions.
	 */
	public List<Subscription> getSimpleSubscriptionsByCrmAccountId(String crmAccountId) {
	    
	    String sql = "select sub.client_id, sub.sub_id, client.master_db from sub_lvl_attr sub, client client where sub.client_id = client.client_id and sub.account_client_id = ?";
	    
	    return template.query(sql, new SubscriptionRowMapper(), crmAccountId);
    }

	/**
	 * Resolves the MDN to one billing subscription number, then returns the account that owns the
	 * subscription with that sub_id. getSimpleSubscriptionByMDN uses the same selection rules, so
	 * a change to one should be made in both.
	 */
	public Account getSimpleAccountByMDN(String mdn) {

			// pull the most recent record from both Atlys and BRM and decide which one is the active sub
			final String atlysSql = 
			    "select sbscrp_id, access_nbr_eff_dt as eff_dt, access_nbr_asgm_expr_dt as expr_dt from (select sbscrp_id, access_nbr_eff_dt, access_nbr_asgm_expr_dt from access_line_nbr_asgm where person_id <> ? and access_nbr = ? order by access_nbr_asgm_expr_dt desc) where rownum = 1";
			// Each query keeps at most one row through rownum = 1 after sorting descending: Atlys
			// rows by expiry date, BRM rows by start date. The BRM query selects no expr_dt, so
			// BRM records never carry an expiry date.
			final String brmSql = "select account_no as sbscrp_id, startt as eff_dt from (select account_no, startt from mdn_history1 where name = ? order by startt desc) where rownum = 1";
			
			// Atlys records created by a migration are excluded
			final Object[] atlysArgs = {PERSON_ID_INDICATING_MIGRATION, mdn};
			final Object[] brmArgs = { mdn };
			MDNSubRecord mdnSubRecord = null;
			
			// Date parsing happens inside the mapper, so a malformed date surfaces here as a
			// RuntimeException rather than as IllegalArgumentException.
			List<MDNSubRecord> atlysMdnRecordList = template.query(atlysSql, new MDNRecordRowMapper(), atlysArgs);
			List<MDNSubRecord> brmMdnRecordList = template.query(brmSql, new MDNRecordRowMapper(), brmArgs);
			
			if (logger.isDebugEnabled()) {
			    logger.debug("crm lookup account by MDN found [" + atlysMdnRecordList.size() + "] atlys [" + brmMdnRecordList.size() + "] brm entries");
			}
			
			// When both sources have a record, BRM wins only if the Atlys record has an expiry
			// date and the BRM effective date is strictly after the Atlys effective date.
			// Otherwise the record is Atlys, including when the Atlys expiry is null or the two
			// dates are equal. Example: Atlys eff 20200101, expr 20210101, BRM eff 2021-03-01
			// picks BRM; the same Atlys record with a null expiry picks Atlys. If only one source
			// has a record, that record is used.
			if (!atlysMdnRecordList.isEmpty() && !brmMdnRecordList.isEmpty()) {
			    MDNSubRecord atlysSubRecord = atlysMdnRecordList.get(0);
			    MDNSubRecord brmSubRecord = brmMdnRecordList.get(0);
			    // only use brm record if Atlys rec has non-null exp dt and effective date of brm rec is > that
			    if (null != atlysSubRecord.getExprDt() && brmSubRecord.getEffDt().after(atlysSubRecord.getEffDt())) {
			        mdnSubRecord = brmMdnRecordList.get(0);
			    } else {
			        mdnSubRecord = atlysSubRecord;
			    }
			} else if (!atlysMdnRecordList.isEmpty()) {
			    mdnSubRecord = atlysMdnRecordList.get(0);
			} else if (!brmMdnRecordList.isEmpty()) {
			    mdnSubRecord = brmMdnRecordList.get(0);
			} else {
			    // An MDN found in neither source is logged and reported as
			    // IllegalArgumentException, the same exception callers get for an unknown id.
			    logger.warn("CRMLookup couldn't find MDN [" + mdn + "] in either Atlys or BRM");
			    throw new IllegalArgumentException("The MDN [" + mdn
	                    + "] is not a valid MDN for this environment.");
			}
			
			
			if (logger.isDebugEnabled()) {
				logger.debug("simple account lookup by mdn ["+mdn+"] has selected ["+mdnSubRecord.getSubscriptionNumber()+"] as the active sub pulling account info from this value");
			}
			
			// now look up account info with that number being what we've deemed the active sub number
			String sql = "select unique account.client_id, account.account_nbr, client.master_db, client.first_name, client.last_name, " +
							" client.email_address from account_lvl_attr account, " +
							" client client where account.client_id = client.client_id and " +
							" account.client_id in (select account_client_id from sub_lvl_attr sub where sub.sub_id = ?)";
            // The subquery maps the chosen sub_id to its account_client_id, and "unique" collapses
            // duplicate joined rows so queryForObject sees a single account.
            try {
                return template.queryForObject(sql, new AccountRowMapper(), mdnSubRecord.getSubscriptionNumber());
            } catch (EmptyResultDataAccessException e) {
                throw new IllegalArgumentException("The MDN ["+mdn+"] is not a valid MDN for this environment.",e);
            }
	}

	/**
	 * Picks the active subscription number for the MDN the same way as getSimpleAccountByMDN, then
	 * loads the subscription whose sub_id equals that number.
	 */
	public Subscription getSimpleSubscriptionByMDN(String mdn) {

		final String atlysSql = 
            "select sbscrp_id, access_nbr_eff_dt as eff_dt, access_nbr_asgm_expr_dt as expr_dt from (select sbscrp_id, access_nbr_eff_dt, access_nbr_asgm_expr_dt from access_line_nbr_asgm where person_id <> ? and access_nbr = ? order by access_nbr_asgm_expr_dt desc) where rownum = 1";
        final String brmSql = "select account_no as sbscrp_id, startt as eff_dt from (select account_no, startt from mdn_history1 where name = ? order by startt desc) where rownum = 1";
        
        // Atlys records created by a migration are excluded
        final Object[] atlysArgs = {PERSON_ID_INDICATING_MIGRATION, mdn};
        final Object[] brmArgs = { mdn };
        MDNSubRecord mdnSubRecord = null;
        
        List<MDNSubRecord> atlysMdnRecordList = this.template.query(atlysSql, new MDNRecordRowMapper(), atlysArgs);
        List<MDNSubRecord> brmMdnRecordList = this.template.query(brmSql, new MDNRecordRowMapper(), brmArgs);

        // Same tie-break as the account lookup: BRM is chosen only when the Atlys record has an
        // expiry date and the BRM effective date is strictly later than the Atlys effective date.
        if (!atlysMdnRecordList.isEmpty() && !brmMdnRecordList.isEmpty()) {
            MDNSubRecord atlysSubRecord = atlysMdnRecordList.get(0);
            MDNSubRecord brmSubRecord = brmMdnRecordList.get(0);
            // only use brm record if Atlys rec has non-null exp dt and effective date of brm rec is > that
            if (null != atlysSubRecord.getExprDt() && brmSubRecord.getEffDt().after(atlysSubRecord.getEffDt())) {
                mdnSubRecord = brmMdnRecordList.get(0);
            } else {
                mdnSubRecord = atlysSubRecord;
            }
        } else if (!atlysMdnRecordList.isEmpty()) {
            mdnSubRecord = atlysMdnRecordList.get(0);
        } else if (!brmMdnRecordList.isEmpty()) {
            mdnSubRecord = brmMdnRecordList.get(0);
        } else {
            // Unlike the account variant, nothing is logged before throwing.
            throw new IllegalArgumentException("The MDN ["+mdn+"] is not a valid MDN for this environment.");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("simple account lookup by mdn ["+mdn+"] has selected ["+mdnSubRecord.getSubscriptionNumber()+"] as the active sub pulling subscription info from this value");
        }
        
        String sql = "select sub.client_id, sub.sub_id, client.master_db from sub_lvl_attr sub, client client where  sub.client_id = client.client_id and sub.sub_id = ?";
        try {
            return this.template.queryForObject(sql, new SubscriptionRowMapper(), mdnSubRecord.getSubscriptionNumber());
        } catch (EmptyResultDataAccessException e) {
            throw new IllegalArgumentException("The MDN ["+mdn+"] is not a valid MDN for this environment.",e);
        }
    }
	
	/**
	 * Matches account_lvl_attr.account_nbr, so the account's atlys flag comes from the same number
	 * that was passed in.
	 */
	public Account getSimpleAccountByBillingAccountNumber(String accountNumber) {

		String sql = "select unique account.client_id, account.account_nbr, client.master_db, client.first_name, client.last_name, " +
						"client.email_address from account_lvl_attr account, " +
						"client client where account.client_id = client.client_id " +
						"and account.account_nbr = ?";
		
		try {
			return this.template.queryForObject(sql, new AccountRowMapper(), accountNumber);
		} catch (EmptyResultDataAccessException e) {
			throw new IllegalArgumentException("The billing system account number ["+accountNumber+"] is not valid for this environment.", e);
		} 
	}
	
	/**
	 * sub_id must match exactly; the result's atlys flag follows the number's leading character.
	 */
	public Subscription getSimpleSubscriptionByBillingSubscriptionNumber(String subscriptionNumber) {
	    
        String sql = "select sub.client_id, sub.sub_id, client.master_db from sub_lvl_attr sub, client client where  sub.client_id = client.client_id and sub.sub_id = ?";

        try {
            return template.queryForObject(sql, new SubscriptionRowMapper(), subscriptionNumber);
        } catch (EmptyResultDataAccessException e) {
            throw new IllegalArgumentException("The billing system subscription number ["
                    + subscriptionNumber + "] is not valid for this environment.", e);
        }
    }
	
	/**
	 * The arguments are passed as subscriptionNumber then crmAccountId to match the placeholder
	 * order, so a subscription that belongs to another account yields IllegalArgumentException.
	 */
	public Subscription getSimpleSubscriptionByAccountIdAndBillingSubscriptionNumber(final String crmAccountId, final String subscriptionNumber) {
	    
        String sql = "select sub.client_id, sub.sub_id, client.master_db from sub_lvl_attr sub, client client where  sub.client_id = client.client_id and sub.sub_id = ? and sub.account_client_id = ?";

        try {
            return template.queryForObject(sql, new SubscriptionRowMapper(), subscriptionNumber, crmAccountId);
        } catch (EmptyResultDataAccessException e) {
            throw new IllegalArgumentException("The billing system subscription number ["
                    + subscriptionNumber + "] with crmAccountId [" + crmAccountId +"] is not valid for this environment.", e);
        }
    }
	

	/**
	 * The subquery turns the subscription's client_id into its account_client_id, and the outer
	 * query loads that account.
	 */
	public Account getSimpleAccountBySubscriptionId(String crmSubscriptionId) {
		
		String sql = "select unique account.client_id, account.account_nbr, client.master_db, client.first_name, client.last_name,  client.email_address from "+
						"account_lvl_attr account, " +
						"client client where account.client_id = client.client_id and " +
						" account.client_id in (select account_client_id from sub_lvl_attr sub where sub.client_id = ?)";
		
		try {
			return template.queryForObject(sql, new AccountRowMapper(), crmSubscriptionId);
		} catch (EmptyResultDataAccessException e) {
			throw new IllegalArgumentException("Could not look up crmAccountId for crmSubscriptionId ["+crmSubscriptionId+"]", e);
		}
		
	}

	/**
	 * The account's cust_client_id leads to customer_lvl_attr; the mapped Customer carries only
	 * the id and the staged flag.
	 */
	public Customer getSimpleCustomerByAccountId(String crmAccountId) {
		
		String sql = "select unique customer.client_id, client.master_db from customer_lvl_attr customer, client client " +
						" where customer.client_id = client.client_id and customer.client_id in  (select cust_client_id from account_lvl_attr account where account.client_id = ?)";
		try {
			return template.queryForObject(sql, new CustomerRowMapper(), crmAccountId);
		} catch (EmptyResultDataAccessException e) {
			throw new IllegalArgumentException("Could not look up CrmCustomerId for crmAccountId ["+crmAccountId+"]",e);
		}
		
	}

	/**
	 * Resolves the CRM subscription id to exactly one billing sub_id, then reads the most recent
	 * MDN from whichever history table isAtlys selects. Returns null when that table has no row
	 * for the number.
	 */
	public String getSimpleMDNBySubscriptionId(String crmSubscriptionId) {
		
		// the crm subscription id must map to exactly one billing system sub id
		String sql = "select sub_id from sub_lvl_attr where client_id = ?";
		Object[] args = {crmSubscriptionId};
		List<String> billingSystemSubIds = template.query(sql, new SingleColumnRowMapper(), args);
		
		// Zero matches and more than one match both throw IllegalArgumentException, so a returned
		// MDN always comes from a single billing number.
		if (billingSystemSubIds.isEmpty()) {
	        throw new IllegalArgumentException(
	                "Could not look up BillingSystemSubId for CrmSubId ["
	                        + crmSubscriptionId + "] make sure Id is valid for this environment");
		} else if (billingSystemSubIds.size() > 1) {
			throw new IllegalArgumentException("crmSubId ["+crmSubscriptionId+"] returned more than one BillingSystemSubId record!");
		}
		
		// 2 mutually exclusive queries to find the most recent MDN for Atlys and BRM subscriptions
		final String atlysSql = 
			"select access_nbr as mdn from (select access_nbr, access_nbr_eff_dt, access_nbr_asgm_expr_dt from access_line_nbr_asgm where sbscrp_id = ? order by access_nbr_asgm_expr_dt desc) where rownum = 1";
		final String brmSql = "select name as mdn from (select name, startt from mdn_history1 where account_no = ? order by startt desc) where rownum = 1";
		
		String subscriptionNumber = billingSystemSubIds.get(0);
		Object[] billingSystemArgs = {subscriptionNumber};
		// A number starting with "0" is looked up by sbscrp_id in the Atlys table. Any other
		// number is looked up by account_no in mdn_history1; only one table is queried.
		if (isAtlys(subscriptionNumber)) {
			List<String> mdns = template.query(atlysSql, new SingleColumnRowMapper(), billingSystemArgs);
			if (mdns.isEmpty()) {
				return null;

			} else {
				return mdns.get(0);
			}
			
		} else {
			List<String> mdns = template.query(brmSql, new SingleColumnRowMapper(), billingSystemArgs);
			if (mdns.isEmpty()) {
				return null;
			} else {
				return mdns.get(0);
			}
		}
		
	}

	
	/**
	 * The account number drives the atlys flag. staged is true only when master_db is exactly "Y";
	 * null or any other value gives false.
	 */
	private static class AccountRowMapper implements ParameterizedRowMapper<Account> {

		public Account mapRow(ResultSet rs, int rowNum) throws SQLException {
			Account account = new Account();

			account.setId(rs.getLong("client_id"));
			account.setAccountNumber(rs.getString("account_nbr"));
			account.setAtlys(CRMLookupImpl.isAtlys(rs.getString("account_nbr")));
			account.setFirstName(rs.getString("first_name"));
			account.setLastName(rs.getString("last_name"));
			account.setEmail(rs.getString("email_address"));
			
			String masterDb = rs.getString("master_db");
			if ("Y".equals(masterDb)) {
				account.setStaged(true);
			} else {
				account.setStaged(false);
			}
			
			return account;
			
		}
		
	}
	
	/**
	 * Mirrors AccountRowMapper, but the atlys flag comes from sub_id and no name or email is read.
	 */
	private static class SubscriptionRowMapper implements ParameterizedRowMapper<Subscription> {
        
        public Subscription mapRow(ResultSet rs, int rowNum) throws SQLException {
            Subscription subscription = new Subscription();
            
            subscription.setId(rs.getLong("client_id"));
            subscription.setSubscriptionId(rs.getString("sub_id"));
            subscription.setAtlys(CRMLookupImpl.isAtlys(rs.getString("sub_id")));
            
            String masterDb = rs.getString("master_db");
            if ("Y".equals(masterDb)) {
                subscription.setStaged(true);
            } else {
                subscription.setStaged(false);
            }
            return subscription;
            
        }
        
    }

	/**
	 * Reads only client_id and master_db; staged is true only for an exact "Y".
	 */
	private static class CustomerRowMapper implements ParameterizedRowMapper<Customer> {
		
		public Customer mapRow(ResultSet rs, int rowNum) throws SQLException {
			Customer customer = new Customer();
			
			customer.setId(rs.getLong("client_id"));
			
			String masterDb = rs.getString("master_db");
			if ("Y".equals(masterDb)) {
				customer.setStaged(true);
			} else {
				customer.setStaged(false);
			}
			
			return customer;
			
		}
		
	}
	
	/**
	 * Builds MDNSubRecord rows for both MDN queries. Atlys dates arrive as yyyyMMdd strings; the
	 * BRM start date is parsed with the second pattern. Each query creates a new mapper, so these
	 * SimpleDateFormat instances, which are not thread-safe, are not shared between calls.
	 */
	private static class MDNRecordRowMapper implements RowMapper<MDNSubRecord> {

	    private SimpleDateFormat atlysDateFormat = new SimpleDateFormat("yyyyMMdd");
	    private SimpleDateFormat brmDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SS");
	    
		public MDNSubRecord mapRow(ResultSet rs, int rowNum) throws SQLException {
			
			MDNSubRecord mdnSubRecord = new MDNSubRecord();
			mdnSubRecord.setSubscriptionNumber(rs.getString("sbscrp_id"));
			
			try {
                // The source is chosen by the selected sbscrp_id's prefix, not by which query ran.
                // Expiry is parsed only for Atlys rows and only when it is non-null, which keeps a
                // null expiry meaning an open assignment.
                if (CRMLookupImpl.isAtlys(rs.getString("sbscrp_id"))) {
                    mdnSubRecord.setEffDt(atlysDateFormat.parse(rs.getString("eff_dt")));
                    if (null != rs.getString("expr_dt")) {
                        mdnSubRecord.setExprDt(atlysDateFormat.parse(rs.getString("expr_dt")));
                    }
    			} else {
    			    Date brmDate = brmDateFormat.parse(rs.getString("eff_dt"));
    			    // zero the hour of the BRM effective date
    			    Calendar calendar = Calendar.getInstance();
    			    calendar.setTime(brmDate);
    			    // Only HOUR_OF_DAY is reset; minutes, seconds and milliseconds stay. For
    			    // example, 2021-03-01 14:30:15.50 becomes 2021-03-01 00:30:15.50. A BRM start
    			    // on the same day as an Atlys date can therefore still compare as later.
    			    calendar.set(Calendar.HOUR_OF_DAY, 0);

    			    mdnSubRecord.setEffDt(calendar.getTime());
    			}

                return mdnSubRecord;
            } catch (Exception dateFormatEx) {
                throw new RuntimeException("unable to parse eff/expr date info for mdn lookup", dateFormatEx);
            }
			
		}
		
	}

	/**
	 * True only for a non-null string whose first character is "0". Null, empty and all other
	 * strings are treated as BRM.
	 */
	private static boolean isAtlys(String number) {
		if (null != number && number.startsWith("0")) {
			return true;
		}
		return false;
	}

	/**
	 * Each call replaces the template used by every later lookup.
	 */
	public void setDataSource(DataSource dataSource) {
		this.template = new SimpleJdbcTemplate(dataSource);
	}
	
}
