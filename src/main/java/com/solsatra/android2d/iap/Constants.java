/*
 * Index i of RMS_KEYS is the preference key for RMS slot i, so slot numbers used elsewhere, such
 * as 48 for the feed, and key lookups such as RMS_KEYS[2] reach the same stored values. Interface
 * fields are implicitly public static final, and classes such as PurchaseRequestTask and Billing
 * implement Constants to use these names unqualified.
 */
package com.solsatra.android2d.iap;

/**
 * The RMS key names (SharedPreferences keys, one per slot) and the pre-formation values. The key
 * array is one array under the three names its users read it by.
 */
public interface Constants {

  /**
   * The order is the slot numbering. Inserting or removing an entry moves every later slot onto a
   * different key, so values already stored would be read under the wrong slot. The reserved_
   * entries hold their indices so the numbering has no gaps.
   */
  String[] RMS_KEYS = {
    "sms_sent",             // 0
    "unlock_code",          // 1
    "package_id",           // 2
    "reserved_3",           // 3
    "redeem_unlocked",      // 4
    "item_unlocked",        // 5
    "package_type",         // 6
    "money_profile_id",     // 7
    "last_price",           // 8
    "last_profile_id",      // 9
    "notify_id",            // 10
    "pending_result",       // 11
    "security_string",      // 12
    "currency",             // 13
    "order_id",             // 14
    "user_id",              // 15
    "purchase_ticket",      // 16
    "sms_counter",          // 17
    "virtual_currency",     // 18
    "offline_items",        // 19
    "billing_type",         // 20
    "money",                // 21
    "verify_url",           // 22
    "content_id",           // 23
    "proxy_server",         // 24
    "proxy_port",           // 25
    "billing_result_url",   // 26
    "limitation_shown",     // 27
    "reserved_28",          // 28
    "reserved_29",          // 29
    "reserved_30",          // 30
    "reserved_31",          // 31
    "reserved_32",          // 32
    "reserved_33",          // 33
    "wap_purchase_id",      // 34
    "google_offline",       // 35
    "reserved_36",          // 36
    "reserved_37",          // 37
    "reserved_38",          // 38
    "transaction_id",       // 39
    "flow_type",            // 40
    "resend_confirmation",  // 41
    "resend_yes",           // 42
    "resend_no",            // 43
    "profiles_status",      // 44
    "sku",                  // 45
    "reserved_46",          // 46
    "receipts",             // 47
    "feed_data",            // 48
    "formatted_price",      // 49
    "tracking_uid",         // 50
    "pack_order"            // 51
  };

  /**
   * The same array object as RMS_KEYS, not a copy. final fixes only the reference, so an element
   * changed through any of the three names is seen through all of them.
   */
  String[] keyNames = RMS_KEYS;

  String[] rmsKeys = RMS_KEYS;

  /** Values of Billing.getPreFormation() that mean the item needs pre-formation. */
  String[] PRE_FORMATION_TYPES = { "1", "true" };
}
