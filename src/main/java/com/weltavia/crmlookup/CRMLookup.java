package com.weltavia.crmlookup;

import com.weltavia.crmlookup.models.Account;
import com.weltavia.crmlookup.models.Customer;
import com.weltavia.crmlookup.models.Subscription;

import java.util.List;

/**
 * Provides simple read operations against CRM data.  
 * Given a well-formed lookup value (CrmAccountId, CrmSubscriptionId, or a MDN) this 
 * will retrieve existing data related to a user's CRM account, e.g. name, email etc.  
 */
public interface CRMLookup {

    /**
     * Similar to {@link #getSimpleSubscription(String)}, except the param is a CRMAccountId not a CRMSubscriptionId.
     * 
     * @param crmAccountId a CRM AccountId.  This can not be a BRM ID.
     * @throws IllegalArgumentException runtime exception will be thrown if the id is NOT valid for
     *         the environment we're running in. Consumers should treat this as a "user not found" scenario.
     */
    public Account getSimpleAccount(String crmAccountId);
    
    /**
     * Will get subscription information rather than account info.
     * 
     * @param crmSubscriptionId
     * @throws IllegalArgumentException when trying to lookup a CRM ID that is not found
     *         in this environment.
     */
    public Subscription getSimpleSubscription(String crmSubscriptionId);

    /**
     * Gets a list of subscription information in the typical simple subscription
     * way for all subscriptions related to the crm account id passed in. 
     * 
     * @param crmAccountId
     */
    public List<Subscription> getSimpleSubscriptionsByCrmAccountId(String crmAccountId);
    
    /**
     * Finds an Atlys or BRM Account record via the active MDN assigned on an account.
     * 
     * @param mdn
     * @throws IllegalArgumentException runtime exception will be thrown if the mdn is NOT valid for
     *         the environment we're running in.
     */
    public Account getSimpleAccountByMDN(String mdn);

    /**
     * Similar to {@link #getSimpleAccountByMDN(String)}, this returns information directly related
     * to the subscription but not the account record.
     * 
     * It first picks the active billing system subscription number for the MDN and then looks up
     * the subscription by that number.  If you need to discover the CrmAccountId you could call
     * {@link #getSimpleAccountByMDN(String)} and use {@link Account#getId()}.
     * 
     * @param mdn
     * @throws IllegalArgumentException runtime exception will be thrown if the mdn is NOT valid for
     *         the environment we're running in. Consumers should treat this as a "user not found" scenario. 
     */
    public Subscription getSimpleSubscriptionByMDN(String mdn);
    
    /**
     * Looks up account information based on an account's billing system account number.  
     * 
     * @param accountNumber this must be an orgId for Atlys accounts, or a successfully migrated
     *        BRM account ID.
     * @throws IllegalArgumentException runtime exception will be thrown if BSS account 
     *        number is not valid in this environment.
     */
    public Account getSimpleAccountByBillingAccountNumber(String accountNumber);
    
    /**
     * Looks up subscription information based on subscription's billing system number.
     * 
     * @param subscriptionNumber an atlys external mobile sub ID or a migrated
     *        BRM instance number.
     * @throws IllegalArgumentException runtime exception will be thrown if BSS sub 
     *        number is not valid in this environment.
     */
    public Subscription getSimpleSubscriptionByBillingSubscriptionNumber(String subscriptionNumber);
    
    /**
     * Looks up subscription information based on subscription's billing system number and the crmAccountId.
     * 
     * @param crmAccountId a CRM AccountId
     * @param subscriptionNumber an atlys external mobile sub ID or a migrated
     *        BRM instance number.
     * @throws IllegalArgumentException runtime exception will be thrown if BSS sub 
     *        number is not valid in this environment.
     */
    public Subscription getSimpleSubscriptionByAccountIdAndBillingSubscriptionNumber(final String crmAccountId, final String subscriptionNumber);
    
    /**
     * Similar to {@link #getSimpleAccount(String)}, only the caller doesn't have the 
     * CRM AccountId and instead has the CRM SubscriptionId.
     * 
     * @param crmSubscriptionId not a BRM Id 
     * @throws IllegalArgumentException runtime exception will be thrown if the id is NOT valid for
     *         the environment we're running in.
     */
    public Account getSimpleAccountBySubscriptionId(String crmSubscriptionId);
    
    /**
     * Looks up the customer that owns the given account.
     * 
     * @param crmAccountId a CRM AccountId
     * @throws IllegalArgumentException if no customer can be found for the account.
     */
    public Customer getSimpleCustomerByAccountId(String crmAccountId);
    
    /**
     * Takes a CrmSubscriptionId and goes looking for the Atlys or BRM MDN.  
     * 
     * @param crmSubscriptionId
     * @return <code>null</code> if no MDN value can be found.
     */
    public String getSimpleMDNBySubscriptionId(String crmSubscriptionId);
}
