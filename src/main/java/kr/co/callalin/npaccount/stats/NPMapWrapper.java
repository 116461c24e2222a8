/*
 * Wraps the NxSignal analytics SDK in static helpers that start it, report events, manage global
 * default values and set identity values. There are two start paths, and both post their work to
 * the main thread through runOnUiThread. The config overload starts with a caller-supplied JSON
 * config and environment and takes its api key from the manifest meta-data "NPAccountMapApiKey".
 * The other overload returns without starting when that manifest key is present; otherwise it
 * starts in prod with the embedded schema in nxsignalConfig, whose server URLs can be rewritten by
 * a manifest "NPAccountMapServerUrl". The reporting methods turn JSONObject or HashMap input into
 * a Map for NxSignal.reportCustomEvent and run on the calling thread. Nothing here checks that a
 * start has already run before they are called.
 */
package kr.co.callalin.npaccount.stats;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.lanlevel.nxsignal.NxActivityManager;
import com.lanlevel.nxsignal.NxSignal;
import com.lanlevel.nxsignal.NxSignalOptions;
import com.lanlevel.nxsignal.event.NxSDKGeneratedValues;
import com.lanlevel.nxsignal.utils.NxUtils;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.utility.Logger;

import org.json.JSONObject;

/**
 * Every member is static, so all callers in the process share the one set of fields and the one
 * NxSignal setup that these helpers drive. The two loggingStart overloads are the only places that
 * call NxSignal.start. Each other method forwards straight to an NxSignal or NxSDKGeneratedValues
 * static on the caller's thread. Some of them catch and log exceptions and some let them
 * propagate, as noted on each method below.
 */
public class NPMapWrapper
{
     /**
      * Api key given to NxSignal.start by the built-in start path only, and only when the manifest
      * holds no non-empty "NPAccountMapApiKey". The config overload never reads this constant and
      * passes the manifest value instead.
      */
     private final static String NXSIGNAL_API_KEY = "YOUR_NXSIGNAL_API_KEY";

     // Built-in event schema used when no external map api key is configured
     private static final String nxsignalConfig =
            "{\n" +
            "    \"adapters\": [{\n" +
            "        \"adapter_identifier\": \"nxsignal\",\n" +
            "        \"enabled\": true,\n" +
            "        \"data\": {\n" +
            "            \"batch_compression_enabled\": false,\n" +
            "            \"batch_compression_level\": -1,\n" +
            "            \"max_events_per_batch_send\": 30,\n" +
            "            \"event_processing_triggers\": {\n" +
            "                \"trigger_events\": [\"launch_f\", \"purchase_f\"],\n" +
            "                \"send_cooldown\": 1,\n" +
            "                \"number_of_events_in_queue_flush_threshold\": 20,\n" +
            "                \"max_acceptable_queue_size\": 100,\n" +
            "                \"time_till_batch_sending_to_server\": 60\n" +
            "            },\n" +
            "            \"event_storage_limit\": 10240,\n" +
            "            \"high_priority_threshold\": 10,\n" +
            "            \"high_priority_events_droppable\": true\n" +
            "        },\n" +
            "        \"logging_level\": \"debug\"\n" +
            "    }],\n" +
            "    \"events\": {\n" +
            "        \"purchase_f\": {\n" +
            "            \"parameters\": [{\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length_min\": 1,\n" +
            "                    \"length\": 64\n" +
            "                },\n" +
            "                \"required\": true,\n" +
            "                \"persisted\": false,\n" +
            "                \"column_name\": \"store_id\",\n" +
            "                \"shortname\": \"st\",\n" +
            "                \"value_source\": \"DEVELOPER|SDK\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"\",\n" +
            "                \"db_type\": \"INTEGER\",\n" +
            "                \"restrictions\": {},\n" +
            "                \"persisted\": true,\n" +
            "                \"db_table_ref_column_joins\": [{\n" +
            "                    \"dimension_column_name\": \"store_name\",\n" +
            "                    \"event_column_name\": \"store_id\"\n" +
            "                }],\n" +
            "                \"column_name\": \"store_skey\",\n" +
            "                \"db_table_ref_column_id\": \"store_skey\",\n" +
            "                \"shortname\": \"\",\n" +
            "                \"db_table_ref\": \"store_d\",\n" +
            "                \"value_source\": \"DIMENSION_TABLE\",\n" +
            "                \"required\": false\n" +
            "            }, {\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length\": 16,\n" +
            "                    \"valid_values\": [\"currency\", \"credits\", \"code\", \"refund\"]\n" +
            "                },\n" +
            "                \"required\": true,\n" +
            "                \"persisted\": false,\n" +
            "                \"column_name\": \"payment_type\",\n" +
            "                \"shortname\": \"pt\",\n" +
            "                \"value_source\": \"DEVELOPER|SDK\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"\",\n" +
            "                \"db_type\": \"INTEGER\",\n" +
            "                \"restrictions\": {},\n" +
            "                \"persisted\": true,\n" +
            "                \"db_table_ref_column_joins\": [{\n" +
            "                    \"dimension_column_name\": \"payment_type_name\",\n" +
            "                    \"event_column_name\": \"payment_type\"\n" +
            "                }],\n" +
            "                \"column_name\": \"payment_type_id\",\n" +
            "                \"db_table_ref_column_id\": \"payment_type_id\",\n" +
            "                \"shortname\": \"\",\n" +
            "                \"db_table_ref\": \"payment_type_d\",\n" +
            "                \"value_source\": \"DIMENSION_TABLE\",\n" +
            "                \"required\": false\n" +
            "            }, {\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length_min\": 1,\n" +
            "                    \"range\": [0],\n" +
            "                    \"length\": 20\n" +
            "                },\n" +
            "                \"required\": true,\n" +
            "                \"persisted\": true,\n" +
            "                \"column_name\": \"displayed_price\",\n" +
            "                \"shortname\": \"dp\",\n" +
            "                \"value_source\": \"SDK\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length_min\": 1,\n" +
            "                    \"length\": 8\n" +
            "                },\n" +
            "                \"required\": true,\n" +
            "                \"persisted\": false,\n" +
            "                \"column_name\": \"price_locale\",\n" +
            "                \"shortname\": \"pl\",\n" +
            "                \"value_source\": \"SDK\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"\",\n" +
            "                \"db_type\": \"INTEGER\",\n" +
            "                \"restrictions\": {},\n" +
            "                \"persisted\": true,\n" +
            "                \"db_table_ref_column_joins\": [{\n" +
            "                    \"dimension_column_name\": \"currency_name\",\n" +
            "                    \"event_column_name\": \"price_locale\"\n" +
            "                }],\n" +
            "                \"column_name\": \"price_locale_id\",\n" +
            "                \"db_table_ref_column_id\": \"currency_id\",\n" +
            "                \"shortname\": \"\",\n" +
            "                \"db_table_ref\": \"currency_d\",\n" +
            "                \"value_source\": \"DIMENSION_TABLE\",\n" +
            "                \"required\": false\n" +
            "            }, {\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length_min\": 1,\n" +
            "                    \"length\": 64\n" +
            "                },\n" +
            "                \"required\": true,\n" +
            "                \"persisted\": false,\n" +
            "                \"column_name\": \"iap_sku\",\n" +
            "                \"shortname\": \"is\",\n" +
            "                \"value_source\": \"SDK\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"\",\n" +
            "                \"db_type\": \"INTEGER\",\n" +
            "                \"restrictions\": {},\n" +
            "                \"persisted\": true,\n" +
            "                \"db_table_ref_column_joins\": [{\n" +
            "                    \"dimension_column_name\": \"iap_sku_name\",\n" +
            "                    \"event_column_name\": \"iap_sku\"\n" +
            "                }],\n" +
            "                \"column_name\": \"iap_sku_id\",\n" +
            "                \"db_table_ref_column_id\": \"iap_sku_id\",\n" +
            "                \"shortname\": \"\",\n" +
            "                \"db_table_ref\": \"iap_sku_d\",\n" +
            "                \"value_source\": \"DIMENSION_TABLE\",\n" +
            "                \"required\": false\n" +
            "            }, {\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length_min\": 1,\n" +
            "                    \"length\": 64\n" +
            "                },\n" +
            "                \"required\": false,\n" +
            "                \"persisted\": false,\n" +
            "                \"column_name\": \"promotion_id\",\n" +
            "                \"shortname\": \"prm\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"\",\n" +
            "                \"db_type\": \"INTEGER\",\n" +
            "                \"restrictions\": {},\n" +
            "                \"persisted\": true,\n" +
            "                \"db_table_ref_column_joins\": [{\n" +
            "                    \"dimension_column_name\": \"promotion_name\",\n" +
            "                    \"event_column_name\": \"promotion_id\"\n" +
            "                }],\n" +
            "                \"column_name\": \"promotion_skey\",\n" +
            "                \"db_table_ref_column_id\": \"promotion_skey\",\n" +
            "                \"shortname\": \"\",\n" +
            "                \"db_table_ref\": \"promotion_d\",\n" +
            "                \"value_source\": \"DIMENSION_TABLE\",\n" +
            "                \"required\": false\n" +
            "            }, {\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length_min\": 1,\n" +
            "                    \"length\": 64\n" +
            "                },\n" +
            "                \"required\": false,\n" +
            "                \"persisted\": false,\n" +
            "                \"column_name\": \"discount_id\",\n" +
            "                \"shortname\": \"dis\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"\",\n" +
            "                \"db_type\": \"INTEGER\",\n" +
            "                \"restrictions\": {},\n" +
            "                \"persisted\": true,\n" +
            "                \"db_table_ref_column_joins\": [{\n" +
            "                    \"dimension_column_name\": \"discount_name\",\n" +
            "                    \"event_column_name\": \"discount_id\"\n" +
            "                }],\n" +
            "                \"column_name\": \"discount_skey\",\n" +
            "                \"db_table_ref_column_id\": \"discount_skey\",\n" +
            "                \"shortname\": \"\",\n" +
            "                \"db_table_ref\": \"discount_d\",\n" +
            "                \"value_source\": \"DIMENSION_TABLE\",\n" +
            "                \"required\": false\n" +
            "            }, {\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length_min\": 1,\n" +
            "                    \"length\": 128\n" +
            "                },\n" +
            "                \"required\": true,\n" +
            "                \"persisted\": true,\n" +
            "                \"column_name\": \"receipt_id\",\n" +
            "                \"shortname\": \"ri\",\n" +
            "                \"value_source\": \"SDK\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length_min\": 1,\n" +
            "                    \"length\": 64\n" +
            "                },\n" +
            "                \"required\": false,\n" +
            "                \"persisted\": false,\n" +
            "                \"column_name\": \"item_purchased\",\n" +
            "                \"shortname\": \"ip\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"\",\n" +
            "                \"db_type\": \"INTEGER\",\n" +
            "                \"restrictions\": {},\n" +
            "                \"persisted\": true,\n" +
            "                \"db_table_ref_column_joins\": [{\n" +
            "                    \"dimension_column_name\": \"item_name\",\n" +
            "                    \"event_column_name\": \"item_purchased\"\n" +
            "                }],\n" +
            "                \"column_name\": \"purchased_item_id\",\n" +
            "                \"db_table_ref_column_id\": \"item_id\",\n" +
            "                \"shortname\": \"\",\n" +
            "                \"db_table_ref\": \"item_d\",\n" +
            "                \"value_source\": \"DIMENSION_TABLE\",\n" +
            "                \"required\": false\n" +
            "            }, {\n" +
            "                \"transport_type\": \"INTEGER\",\n" +
            "                \"db_type\": \"INTEGER\",\n" +
            "                \"restrictions\": {},\n" +
            "                \"required\": false,\n" +
            "                \"persisted\": true,\n" +
            "                \"column_name\": \"quantity_purchased\",\n" +
            "                \"shortname\": \"qp\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"INTEGER\",\n" +
            "                \"db_type\": \"INTEGER\",\n" +
            "                \"restrictions\": {},\n" +
            "                \"required\": false,\n" +
            "                \"persisted\": true,\n" +
            "                \"column_name\": \"current_balance\",\n" +
            "                \"shortname\": \"cb\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }],\n" +
            "            \"priority\": 1\n" +
            "        },\n" +
            "        \"launch_f\": {\n" +
            "            \"parameters\": [{\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length\": 10,\n" +
            "                    \"valid_values\": [\"app_open\", \"resume\", \"awake\"]\n" +
            "                },\n" +
            "                \"required\": true,\n" +
            "                \"persisted\": false,\n" +
            "                \"column_name\": \"launch_type\",\n" +
            "                \"shortname\": \"lt\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"\",\n" +
            "                \"db_type\": \"INTEGER\",\n" +
            "                \"restrictions\": {},\n" +
            "                \"persisted\": true,\n" +
            "                \"db_table_ref_column_joins\": [{\n" +
            "                    \"dimension_column_name\": \"launch_type_name\",\n" +
            "                    \"event_column_name\": \"launch_type\"\n" +
            "                }],\n" +
            "                \"column_name\": \"launch_type_id\",\n" +
            "                \"db_table_ref_column_id\": \"launch_type_id\",\n" +
            "                \"shortname\": \"\",\n" +
            "                \"db_table_ref\": \"launch_type_d\",\n" +
            "                \"value_source\": \"DIMENSION_TABLE\",\n" +
            "                \"required\": false\n" +
            "            }],\n" +
            "            \"priority\": 1\n" +
            "        },\n" +
            "        \"sdk_billing_f\": {\n" +
            "            \"parameters\": [{\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length\": 64\n" +
            "                },\n" +
            "                \"required\": false,\n" +
            "                \"persisted\": true,\n" +
            "                \"column_name\": \"stamp_id\",\n" +
            "                \"shortname\": \"staid\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length\": 64\n" +
            "                },\n" +
            "                \"required\": false,\n" +
            "                \"persisted\": true,\n" +
            "                \"column_name\": \"npsn\",\n" +
            "                \"shortname\": \"nps\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length\": 64\n" +
            "                },\n" +
            "                \"required\": false,\n" +
            "                \"persisted\": true,\n" +
            "                \"column_name\": \"ticket_id\",\n" +
            "                \"shortname\": \"tic\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length\": 64\n" +
            "                },\n" +
            "                \"required\": false,\n" +
            "                \"persisted\": true,\n" +
            "                \"column_name\": \"p_id\",\n" +
            "                \"shortname\": \"pid\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length\": 64\n" +
            "                },\n" +
            "                \"required\": false,\n" +
            "                \"persisted\": true,\n" +
            "                \"column_name\": \"client_id\",\n" +
            "                \"shortname\": \"cli\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"INTEGER\",\n" +
            "                \"db_type\": \"INTEGER\",\n" +
            "                \"restrictions\": {},\n" +
            "                \"required\": false,\n" +
            "                \"persisted\": true,\n" +
            "                \"column_name\": \"state\",\n" +
            "                \"shortname\": \"stat\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length\": 1024\n" +
            "                },\n" +
            "                \"required\": false,\n" +
            "                \"persisted\": true,\n" +
            "                \"column_name\": \"stamp_token\",\n" +
            "                \"shortname\": \"stato\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"INTEGER\",\n" +
            "                \"db_type\": \"INTEGER\",\n" +
            "                \"restrictions\": {},\n" +
            "                \"required\": false,\n" +
            "                \"persisted\": true,\n" +
            "                \"column_name\": \"error_code\",\n" +
            "                \"shortname\": \"errc\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length\": 64\n" +
            "                },\n" +
            "                \"required\": false,\n" +
            "                \"persisted\": true,\n" +
            "                \"column_name\": \"error_message\",\n" +
            "                \"shortname\": \"errm\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }],\n" +
            "            \"priority\": 1\n" +
            "        },\n" +
            "        \"sdk_action_f\": {\n" +
            "            \"parameters\": [{\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length\": 64\n" +
            "                },\n" +
            "                \"required\": false,\n" +
            "                \"persisted\": true,\n" +
            "                \"column_name\": \"action\",\n" +
            "                \"shortname\": \"ai\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length\": 64\n" +
            "                },\n" +
            "                \"required\": false,\n" +
            "                \"persisted\": true,\n" +
            "                \"column_name\": \"service_id\",\n" +
            "                \"shortname\": \"ser\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length\": 64\n" +
            "                },\n" +
            "                \"required\": false,\n" +
            "                \"persisted\": true,\n" +
            "                \"column_name\": \"toy_user_id\",\n" +
            "                \"shortname\": \"tuid\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }],\n" +
            "            \"priority\": 1\n" +
            "        },\n" +
            "        \"sdk_response_f\": {\n" +
            "            \"parameters\": [{\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length\": 64\n" +
            "                },\n" +
            "                \"required\": false,\n" +
            "                \"persisted\": true,\n" +
            "                \"column_name\": \"response\",\n" +
            "                \"shortname\": \"res\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length\": 64\n" +
            "                },\n" +
            "                \"required\": false,\n" +
            "                \"persisted\": true,\n" +
            "                \"column_name\": \"response_service_id\",\n" +
            "                \"shortname\": \"rser\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"INTEGER\",\n" +
            "                \"db_type\": \"BIGINT\",\n" +
            "                \"restrictions\": {},\n" +
            "                \"required\": false,\n" +
            "                \"persisted\": true,\n" +
            "                \"column_name\": \"elapsed_time\",\n" +
            "                \"shortname\": \"etm\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }],\n" +
            "            \"priority\": 1\n" +
            "        },\n" +
            "        \"econ_f\": {\n" +
            "            \"parameters\": [{\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length_min\": 1,\n" +
            "                    \"length\": 8,\n" +
            "                    \"valid_values\": [\"earn\", \"spend\"]\n" +
            "                },\n" +
            "                \"required\": true,\n" +
            "                \"persisted\": false,\n" +
            "                \"column_name\": \"econ_type\",\n" +
            "                \"shortname\": \"ect\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"\",\n" +
            "                \"db_type\": \"INTEGER\",\n" +
            "                \"restrictions\": {},\n" +
            "                \"persisted\": true,\n" +
            "                \"db_table_ref_column_joins\": [{\n" +
            "                    \"dimension_column_name\": \"econ_type_name\",\n" +
            "                    \"event_column_name\": \"econ_type\"\n" +
            "                }],\n" +
            "                \"column_name\": \"econ_type_id\",\n" +
            "                \"db_table_ref_column_id\": \"econ_type_id\",\n" +
            "                \"shortname\": \"\",\n" +
            "                \"db_table_ref\": \"econ_type_d\",\n" +
            "                \"value_source\": \"DIMENSION_TABLE\",\n" +
            "                \"required\": false\n" +
            "            }, {\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length_min\": 1,\n" +
            "                    \"length\": 16\n" +
            "                },\n" +
            "                \"required\": true,\n" +
            "                \"persisted\": false,\n" +
            "                \"column_name\": \"virtual_currency_type\",\n" +
            "                \"shortname\": \"vct\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"\",\n" +
            "                \"db_type\": \"INTEGER\",\n" +
            "                \"restrictions\": {},\n" +
            "                \"persisted\": true,\n" +
            "                \"db_table_ref_column_joins\": [{\n" +
            "                    \"dimension_column_name\": \"virtual_currency_name\",\n" +
            "                    \"event_column_name\": \"virtual_currency_type\"\n" +
            "                }],\n" +
            "                \"column_name\": \"virtual_currency_id\",\n" +
            "                \"db_table_ref_column_id\": \"virtual_currency_id\",\n" +
            "                \"shortname\": \"\",\n" +
            "                \"db_table_ref\": \"virtual_currency_d\",\n" +
            "                \"value_source\": \"DIMENSION_TABLE\",\n" +
            "                \"required\": false\n" +
            "            }, {\n" +
            "                \"transport_type\": \"INTEGER\",\n" +
            "                \"db_type\": \"INTEGER\",\n" +
            "                \"restrictions\": {},\n" +
            "                \"required\": true,\n" +
            "                \"persisted\": true,\n" +
            "                \"column_name\": \"virtual_currency_amount\",\n" +
            "                \"shortname\": \"vca\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"INTEGER\",\n" +
            "                \"db_type\": \"INTEGER\",\n" +
            "                \"restrictions\": {},\n" +
            "                \"required\": true,\n" +
            "                \"persisted\": true,\n" +
            "                \"column_name\": \"virtual_currency_balance\",\n" +
            "                \"shortname\": \"vcb\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length_min\": 1,\n" +
            "                    \"length\": 64\n" +
            "                },\n" +
            "                \"required\": true,\n" +
            "                \"persisted\": false,\n" +
            "                \"column_name\": \"source\",\n" +
            "                \"shortname\": \"si1\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"\",\n" +
            "                \"db_type\": \"INTEGER\",\n" +
            "                \"restrictions\": {},\n" +
            "                \"persisted\": true,\n" +
            "                \"db_table_ref_column_joins\": [{\n" +
            "                    \"dimension_column_name\": \"source_name\",\n" +
            "                    \"event_column_name\": \"source\"\n" +
            "                }],\n" +
            "                \"column_name\": \"source_id\",\n" +
            "                \"db_table_ref_column_id\": \"source_id\",\n" +
            "                \"shortname\": \"\",\n" +
            "                \"db_table_ref\": \"source_d\",\n" +
            "                \"value_source\": \"DIMENSION_TABLE\",\n" +
            "                \"required\": false\n" +
            "            }, {\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length_min\": 1,\n" +
            "                    \"length\": 64\n" +
            "                },\n" +
            "                \"required\": false,\n" +
            "                \"persisted\": false,\n" +
            "                \"column_name\": \"action\",\n" +
            "                \"shortname\": \"ai\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"\",\n" +
            "                \"db_type\": \"INTEGER\",\n" +
            "                \"restrictions\": {},\n" +
            "                \"persisted\": true,\n" +
            "                \"db_table_ref_column_joins\": [{\n" +
            "                    \"dimension_column_name\": \"action_name\",\n" +
            "                    \"event_column_name\": \"action\"\n" +
            "                }],\n" +
            "                \"column_name\": \"action_id\",\n" +
            "                \"db_table_ref_column_id\": \"action_id\",\n" +
            "                \"shortname\": \"\",\n" +
            "                \"db_table_ref\": \"action_d\",\n" +
            "                \"value_source\": \"DIMENSION_TABLE\",\n" +
            "                \"required\": false\n" +
            "            }, {\n" +
            "                \"transport_type\": \"STRING\",\n" +
            "                \"db_type\": \"VARCHAR\",\n" +
            "                \"restrictions\": {\n" +
            "                    \"length_min\": 1,\n" +
            "                    \"length\": 64\n" +
            "                },\n" +
            "                \"required\": false,\n" +
            "                \"persisted\": false,\n" +
            "                \"column_name\": \"target\",\n" +
            "                \"shortname\": \"ti\",\n" +
            "                \"value_source\": \"DEVELOPER\"\n" +
            "            }, {\n" +
            "                \"transport_type\": \"\",\n" +
            "                \"db_type\": \"INTEGER\",\n" +
            "                \"restrictions\": {},\n" +
            "                \"persisted\": true,\n" +
            "                \"db_table_ref_column_joins\": [{\n" +
            "                    \"dimension_column_name\": \"target_name\",\n" +
            "                    \"event_column_name\": \"target\"\n" +
            "                }],\n" +
            "                \"column_name\": \"target_id\",\n" +
            "                \"db_table_ref_column_id\": \"target_id\",\n" +
            "                \"shortname\": \"\",\n" +
            "                \"db_table_ref\": \"target_d\",\n" +
            "                \"value_source\": \"DIMENSION_TABLE\",\n" +
            "                \"required\": false\n" +
            "            }],\n" +
            "            \"priority\": 1\n" +
            "        }\n" +
            "    },\n" +
            "    \"parameters_for_all_events\": [{\n" +
            "        \"transport_type\": \"\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length\": 1024\n" +
            "        },\n" +
            "        \"required\": false,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"session_country\",\n" +
            "        \"shortname\": \"sco\",\n" +
            "        \"value_source\": \"ETL\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"\",\n" +
            "        \"db_type\": \"INTEGER\",\n" +
            "        \"restrictions\": {},\n" +
            "        \"persisted\": true,\n" +
            "        \"db_table_ref_column_joins\": [{\n" +
            "            \"dimension_column_name\": \"country_two_letter_code\",\n" +
            "            \"event_column_name\": \"session_country\"\n" +
            "        }],\n" +
            "        \"column_name\": \"country_id\",\n" +
            "        \"db_table_ref_column_id\": \"country_id\",\n" +
            "        \"shortname\": \"\",\n" +
            "        \"db_table_ref\": \"country_d\",\n" +
            "        \"value_source\": \"DIMENSION_TABLE\",\n" +
            "        \"required\": false\n" +
            "    }, {\n" +
            "        \"transport_type\": \"\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {},\n" +
            "        \"required\": false,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"session_province\",\n" +
            "        \"shortname\": \"spr\",\n" +
            "        \"value_source\": \"ETL\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"\",\n" +
            "        \"db_type\": \"INTEGER\",\n" +
            "        \"restrictions\": {},\n" +
            "        \"persisted\": true,\n" +
            "        \"db_table_ref_column_joins\": [{\n" +
            "            \"dimension_column_name\": \"province_name\",\n" +
            "            \"event_column_name\": \"session_province\"\n" +
            "        }, {\n" +
            "            \"dimension_column_name\": \"country_id\",\n" +
            "            \"event_column_name\": \"country_id\"\n" +
            "        }],\n" +
            "        \"column_name\": \"province_id\",\n" +
            "        \"db_table_ref_column_id\": \"province_id\",\n" +
            "        \"shortname\": \"\",\n" +
            "        \"db_table_ref\": \"province_d\",\n" +
            "        \"value_source\": \"DIMENSION_TABLE\",\n" +
            "        \"required\": false\n" +
            "    }, {\n" +
            "        \"transport_type\": \"\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {},\n" +
            "        \"required\": false,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"session_city\",\n" +
            "        \"shortname\": \"sci\",\n" +
            "        \"value_source\": \"ETL\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"\",\n" +
            "        \"db_type\": \"INTEGER\",\n" +
            "        \"restrictions\": {},\n" +
            "        \"persisted\": true,\n" +
            "        \"db_table_ref_column_joins\": [{\n" +
            "            \"dimension_column_name\": \"city_name\",\n" +
            "            \"event_column_name\": \"session_city\"\n" +
            "        }, {\n" +
            "            \"dimension_column_name\": \"province_id\",\n" +
            "            \"event_column_name\": \"province_id\"\n" +
            "        }, {\n" +
            "            \"dimension_column_name\": \"country_id\",\n" +
            "            \"event_column_name\": \"country_id\"\n" +
            "        }],\n" +
            "        \"column_name\": \"city_id\",\n" +
            "        \"db_table_ref_column_id\": \"city_id\",\n" +
            "        \"shortname\": \"\",\n" +
            "        \"db_table_ref\": \"city_d\",\n" +
            "        \"value_source\": \"DIMENSION_TABLE\",\n" +
            "        \"required\": false\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length\": 40\n" +
            "        },\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"received_ip\",\n" +
            "        \"shortname\": \"rip\",\n" +
            "        \"value_source\": \"ETL\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length\": 40\n" +
            "        },\n" +
            "        \"required\": false,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"received_ip_override\",\n" +
            "        \"shortname\": \"ripo\",\n" +
            "        \"value_source\": \"DEVELOPER\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"FLOAT\",\n" +
            "        \"db_type\": \"TIMESTAMP\",\n" +
            "        \"restrictions\": {},\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": true,\n" +
            "        \"column_name\": \"app_ts\",\n" +
            "        \"shortname\": \"at\",\n" +
            "        \"value_source\": \"SDK\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"valid_values\": [\"flash_player_browser\", \"unity_player_browser\", \"unity\", \"phone_gap\", \"ios_native\", \"android_native\", \"kindle_native\", \"windows_native\", \"smart_tv\", \"xboxone\", \"unknown\"]\n" +
            "        },\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"app_type\",\n" +
            "        \"shortname\": \"apt\",\n" +
            "        \"value_source\": \"SDK\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length_min\": 1,\n" +
            "            \"length\": 32\n" +
            "        },\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"app_version\",\n" +
            "        \"shortname\": \"av\",\n" +
            "        \"value_source\": \"DEVELOPER\"\n" +
            "    }, {\n" +
            "        \"db_table_ref_column_id\": \"app_id\",\n" +
            "        \"persisted\": true,\n" +
            "        \"db_table_ref_column_joins\": [{\n" +
            "            \"dimension_column_name\": \"app_version\",\n" +
            "            \"event_column_name\": \"app_version\"\n" +
            "        }, {\n" +
            "            \"dimension_column_name\": \"app_engine_name\",\n" +
            "            \"event_column_name\": \"app_type\"\n" +
            "        }],\n" +
            "        \"column_name\": \"app_id\",\n" +
            "        \"column_constraints\": \"ENCODE lzo\",\n" +
            "        \"db_table_ref\": \"app_d\",\n" +
            "        \"value_source\": \"DIMENSION_TABLE\",\n" +
            "        \"transport_type\": \"\",\n" +
            "        \"restrictions\": {},\n" +
            "        \"required\": false,\n" +
            "        \"db_type\": \"INTEGER\",\n" +
            "        \"shortname\": \"\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length_min\": 1,\n" +
            "            \"length\": 64\n" +
            "        },\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"app_locale\",\n" +
            "        \"shortname\": \"al\",\n" +
            "        \"value_source\": \"SDK\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"\",\n" +
            "        \"db_type\": \"INTEGER\",\n" +
            "        \"restrictions\": {},\n" +
            "        \"persisted\": true,\n" +
            "        \"db_table_ref_column_joins\": [{\n" +
            "            \"dimension_column_name\": \"locale_code\",\n" +
            "            \"event_column_name\": \"app_locale\"\n" +
            "        }],\n" +
            "        \"column_name\": \"app_locale_id\",\n" +
            "        \"db_table_ref_column_id\": \"locale_id\",\n" +
            "        \"shortname\": \"\",\n" +
            "        \"db_table_ref\": \"locale_d\",\n" +
            "        \"value_source\": \"DIMENSION_TABLE\",\n" +
            "        \"required\": false\n" +
            "    }, {\n" +
            "        \"transport_type\": \"\",\n" +
            "        \"db_type\": \"BIGINT\",\n" +
            "        \"restrictions\": {\n" +
            "            \"range\": [0]\n" +
            "        },\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": true,\n" +
            "        \"column_name\": \"batch_id\",\n" +
            "        \"shortname\": \"bi\",\n" +
            "        \"value_source\": \"ETL\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length\": 2048\n" +
            "        },\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"batch_key\",\n" +
            "        \"shortname\": \"bk\",\n" +
            "        \"value_source\": \"ETL\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"BOOLEAN\",\n" +
            "        \"db_type\": \"BOOLEAN\",\n" +
            "        \"restrictions\": {},\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"batch_offline\",\n" +
            "        \"shortname\": \"bo\",\n" +
            "        \"value_source\": \"SDK\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length_min\": 1,\n" +
            "            \"length\": 64\n" +
            "        },\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"device_make\",\n" +
            "        \"shortname\": \"dma\",\n" +
            "        \"value_source\": \"SDK\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length_min\": 1,\n" +
            "            \"length\": 64\n" +
            "        },\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"device_model\",\n" +
            "        \"shortname\": \"dmo\",\n" +
            "        \"value_source\": \"SDK\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length_min\": 1\n" +
            "        },\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"device_name\",\n" +
            "        \"shortname\": \"dn\",\n" +
            "        \"value_source\": \"SDK\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length_min\": 1,\n" +
            "            \"length\": 64,\n" +
            "            \"valid_values\": [\"tablet\", \"phone\", \"tv\", \"watch\", \"console\", \"unknown\"]\n" +
            "        },\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"device_type\",\n" +
            "        \"shortname\": \"dt\",\n" +
            "        \"value_source\": \"SDK\"\n" +
            "    }, {\n" +
            "        \"db_table_ref_column_id\": \"device_info_id\",\n" +
            "        \"persisted\": true,\n" +
            "        \"db_table_ref_column_joins\": [{\n" +
            "            \"dimension_column_name\": \"device_name\",\n" +
            "            \"event_column_name\": \"device_name\"\n" +
            "        }, {\n" +
            "            \"dimension_column_name\": \"device_make\",\n" +
            "            \"event_column_name\": \"device_make\"\n" +
            "        }, {\n" +
            "            \"dimension_column_name\": \"device_model\",\n" +
            "            \"event_column_name\": \"device_model\"\n" +
            "        }, {\n" +
            "            \"dimension_column_name\": \"device_type\",\n" +
            "            \"event_column_name\": \"device_type\"\n" +
            "        }],\n" +
            "        \"column_name\": \"device_info_id\",\n" +
            "        \"column_constraints\": \"ENCODE lzo\",\n" +
            "        \"db_table_ref\": \"device_info_d\",\n" +
            "        \"value_source\": \"DIMENSION_TABLE\",\n" +
            "        \"transport_type\": \"\",\n" +
            "        \"restrictions\": {},\n" +
            "        \"required\": false,\n" +
            "        \"db_type\": \"INTEGER\",\n" +
            "        \"shortname\": \"\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length_min\": 1,\n" +
            "            \"length\": 256\n" +
            "        },\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"nexon_device_id\",\n" +
            "        \"shortname\": \"ndi\",\n" +
            "        \"value_source\": \"SDK\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length_min\": 1,\n" +
            "            \"length\": 256\n" +
            "        },\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"platform_device_id\",\n" +
            "        \"shortname\": \"pdi\",\n" +
            "        \"value_source\": \"SDK\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length\": 16,\n" +
            "            \"valid_values\": [\"idfa\", \"aaid\", \"waid\", \"custom\"]\n" +
            "        },\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"platform_device_id_type\",\n" +
            "        \"shortname\": \"pdit\",\n" +
            "        \"value_source\": \"SDK\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length_min\": 1,\n" +
            "            \"length\": 36\n" +
            "        },\n" +
            "        \"required\": false,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"developer_device_id\",\n" +
            "        \"shortname\": \"ddi\",\n" +
            "        \"value_source\": \"DEVELOPER\"\n" +
            "    }, {\n" +
            "        \"db_table_ref_column_id\": \"device_id\",\n" +
            "        \"persisted\": true,\n" +
            "        \"db_table_ref_column_joins\": [{\n" +
            "            \"dimension_column_name\": \"nexon_device_id\",\n" +
            "            \"event_column_name\": \"nexon_device_id\"\n" +
            "        }],\n" +
            "        \"column_name\": \"device_id\",\n" +
            "        \"column_constraints\": \"ENCODE lzo\",\n" +
            "        \"db_table_ref\": \"install_device_ff\",\n" +
            "        \"value_source\": \"DIMENSION_TABLE\",\n" +
            "        \"db_table_ref_column_data\": [{\n" +
            "            \"operator\": \"min\",\n" +
            "            \"dimension_column_name\": \"platform_device_id\",\n" +
            "            \"event_column_name\": \"platform_device_id\",\n" +
            "            \"compared_column_name\": \"app_ts\"\n" +
            "        }, {\n" +
            "            \"operator\": \"min\",\n" +
            "            \"dimension_column_name\": \"developer_device_id\",\n" +
            "            \"event_column_name\": \"developer_device_id\",\n" +
            "            \"compared_column_name\": \"app_ts\"\n" +
            "        }, {\n" +
            "            \"operator\": \"min\",\n" +
            "            \"dimension_column_name\": \"device_info_id\",\n" +
            "            \"event_column_name\": \"device_info_id\",\n" +
            "            \"compared_column_name\": \"app_ts\"\n" +
            "        }, {\n" +
            "            \"operator\": \"min\",\n" +
            "            \"dimension_column_name\": \"os_id\",\n" +
            "            \"event_column_name\": \"os_id\",\n" +
            "            \"compared_column_name\": \"app_ts\"\n" +
            "        }, {\n" +
            "            \"operator\": \"min\",\n" +
            "            \"dimension_column_name\": \"country_id\",\n" +
            "            \"event_column_name\": \"country_id\",\n" +
            "            \"compared_column_name\": \"app_ts\"\n" +
            "        }, {\n" +
            "            \"operator\": \"min\",\n" +
            "            \"dimension_column_name\": \"province_id\",\n" +
            "            \"event_column_name\": \"province_id\",\n" +
            "            \"compared_column_name\": \"app_ts\"\n" +
            "        }, {\n" +
            "            \"operator\": \"min\",\n" +
            "            \"dimension_column_name\": \"city_id\",\n" +
            "            \"event_column_name\": \"city_id\",\n" +
            "            \"compared_column_name\": \"app_ts\"\n" +
            "        }, {\n" +
            "            \"operator\": \"min\",\n" +
            "            \"dimension_column_name\": \"app_id\",\n" +
            "            \"event_column_name\": \"app_id\",\n" +
            "            \"compared_column_name\": \"app_ts\"\n" +
            "        }, {\n" +
            "            \"operator\": \"min\",\n" +
            "            \"dimension_column_name\": \"utc_offset_minutes\",\n" +
            "            \"event_column_name\": \"utc_offset_minutes\",\n" +
            "            \"compared_column_name\": \"app_ts\"\n" +
            "        }, {\n" +
            "            \"operator\": \"min\",\n" +
            "            \"dimension_column_name\": \"app_ts\",\n" +
            "            \"event_column_name\": \"app_ts\",\n" +
            "            \"compared_column_name\": \"app_ts\"\n" +
            "        }],\n" +
            "        \"transport_type\": \"\",\n" +
            "        \"restrictions\": {},\n" +
            "        \"required\": false,\n" +
            "        \"db_type\": \"INTEGER\",\n" +
            "        \"shortname\": \"\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length\": 256\n" +
            "        },\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"os_platform\",\n" +
            "        \"shortname\": \"osp\",\n" +
            "        \"value_source\": \"SDK\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length\": 256\n" +
            "        },\n" +
            "        \"required\": false,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"os_name\",\n" +
            "        \"shortname\": \"osn\",\n" +
            "        \"value_source\": \"SDK\"\n" +
            "    }, {\n" +
            "        \"db_table_ref_column_id\": \"os_id\",\n" +
            "        \"persisted\": true,\n" +
            "        \"db_table_ref_column_joins\": [{\n" +
            "            \"dimension_column_name\": \"os_name\",\n" +
            "            \"event_column_name\": \"os_name\"\n" +
            "        }, {\n" +
            "            \"dimension_column_name\": \"os_platform\",\n" +
            "            \"event_column_name\": \"os_platform\"\n" +
            "        }],\n" +
            "        \"column_name\": \"os_id\",\n" +
            "        \"column_constraints\": \"ENCODE lzo\",\n" +
            "        \"db_table_ref\": \"os_d\",\n" +
            "        \"value_source\": \"DIMENSION_TABLE\",\n" +
            "        \"transport_type\": \"\",\n" +
            "        \"restrictions\": {},\n" +
            "        \"required\": false,\n" +
            "        \"db_type\": \"INTEGER\",\n" +
            "        \"shortname\": \"\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length_min\": 1,\n" +
            "            \"pattern\": \"^[a-z0-9_]*$\",\n" +
            "            \"length\": 64\n" +
            "        },\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"event_type\",\n" +
            "        \"shortname\": \"et\",\n" +
            "        \"value_source\": \"SDK\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"\",\n" +
            "        \"db_type\": \"TIMESTAMP\",\n" +
            "        \"restrictions\": {},\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"etl_ts\",\n" +
            "        \"shortname\": \"ets\",\n" +
            "        \"value_source\": \"ETL\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length_min\": 1,\n" +
            "            \"valid_values\": [\"dev\", \"stage\", \"prod\"]\n" +
            "        },\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"env\",\n" +
            "        \"shortname\": \"env\",\n" +
            "        \"value_source\": \"SDK\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"INTEGER\",\n" +
            "        \"db_type\": \"INTEGER\",\n" +
            "        \"restrictions\": {\n" +
            "            \"range\": [0]\n" +
            "        },\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": true,\n" +
            "        \"column_name\": \"session_id\",\n" +
            "        \"shortname\": \"si\",\n" +
            "        \"value_source\": \"SDK\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length_min\": 1,\n" +
            "            \"pattern\": \"^[a-z0-9_]*$\",\n" +
            "            \"length\": 64\n" +
            "        },\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"partner_id\",\n" +
            "        \"shortname\": \"pi\",\n" +
            "        \"value_source\": \"SDK\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length_min\": 1,\n" +
            "            \"length\": 36\n" +
            "        },\n" +
            "        \"required\": false,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"developer_player_id\",\n" +
            "        \"shortname\": \"dpi\",\n" +
            "        \"value_source\": \"DEVELOPER\"\n" +
            "    }, {\n" +
            "        \"db_table_ref_column_id\": \"player_id\",\n" +
            "        \"persisted\": true,\n" +
            "        \"db_table_ref_column_joins\": [{\n" +
            "            \"dimension_column_name\": \"developer_player_id\",\n" +
            "            \"event_column_name\": \"developer_player_id\"\n" +
            "        }],\n" +
            "        \"column_name\": \"player_id\",\n" +
            "        \"column_constraints\": \"ENCODE lzo\",\n" +
            "        \"db_table_ref\": \"install_user_ff\",\n" +
            "        \"value_source\": \"DIMENSION_TABLE\",\n" +
            "        \"db_table_ref_column_data\": [{\n" +
            "            \"operator\": \"min\",\n" +
            "            \"dimension_column_name\": \"device_info_id\",\n" +
            "            \"event_column_name\": \"device_info_id\",\n" +
            "            \"compared_column_name\": \"app_ts\"\n" +
            "        }, {\n" +
            "            \"operator\": \"min\",\n" +
            "            \"dimension_column_name\": \"device_id\",\n" +
            "            \"event_column_name\": \"device_id\",\n" +
            "            \"compared_column_name\": \"app_ts\"\n" +
            "        }, {\n" +
            "            \"operator\": \"min\",\n" +
            "            \"dimension_column_name\": \"os_id\",\n" +
            "            \"event_column_name\": \"os_id\",\n" +
            "            \"compared_column_name\": \"app_ts\"\n" +
            "        }, {\n" +
            "            \"operator\": \"min\",\n" +
            "            \"dimension_column_name\": \"country_id\",\n" +
            "            \"event_column_name\": \"country_id\",\n" +
            "            \"compared_column_name\": \"app_ts\"\n" +
            "        }, {\n" +
            "            \"operator\": \"min\",\n" +
            "            \"dimension_column_name\": \"province_id\",\n" +
            "            \"event_column_name\": \"province_id\",\n" +
            "            \"compared_column_name\": \"app_ts\"\n" +
            "        }, {\n" +
            "            \"operator\": \"min\",\n" +
            "            \"dimension_column_name\": \"city_id\",\n" +
            "            \"event_column_name\": \"city_id\",\n" +
            "            \"compared_column_name\": \"app_ts\"\n" +
            "        }, {\n" +
            "            \"operator\": \"min\",\n" +
            "            \"dimension_column_name\": \"app_id\",\n" +
            "            \"event_column_name\": \"app_id\",\n" +
            "            \"compared_column_name\": \"app_ts\"\n" +
            "        }, {\n" +
            "            \"operator\": \"min\",\n" +
            "            \"dimension_column_name\": \"utc_offset_minutes\",\n" +
            "            \"event_column_name\": \"utc_offset_minutes\",\n" +
            "            \"compared_column_name\": \"app_ts\"\n" +
            "        }, {\n" +
            "            \"operator\": \"min\",\n" +
            "            \"dimension_column_name\": \"app_ts\",\n" +
            "            \"event_column_name\": \"app_ts\",\n" +
            "            \"compared_column_name\": \"app_ts\"\n" +
            "        }],\n" +
            "        \"transport_type\": \"\",\n" +
            "        \"restrictions\": {},\n" +
            "        \"required\": false,\n" +
            "        \"db_type\": \"INTEGER\",\n" +
            "        \"shortname\": \"\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length\": 256\n" +
            "        },\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"signature\",\n" +
            "        \"shortname\": \"sig\",\n" +
            "        \"value_source\": \"SDK\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length\": 256\n" +
            "        },\n" +
            "        \"required\": false,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"funnel_id\",\n" +
            "        \"shortname\": \"fid\",\n" +
            "        \"value_source\": \"DEVELOPER\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length\": 256\n" +
            "        },\n" +
            "        \"required\": false,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"funnel_step\",\n" +
            "        \"shortname\": \"fstep\",\n" +
            "        \"value_source\": \"DEVELOPER\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length\": 256\n" +
            "        },\n" +
            "        \"required\": false,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"funnel_path\",\n" +
            "        \"shortname\": \"fp\",\n" +
            "        \"value_source\": \"DEVELOPER\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"\",\n" +
            "        \"db_type\": \"INTEGER\",\n" +
            "        \"restrictions\": {},\n" +
            "        \"persisted\": true,\n" +
            "        \"db_table_ref_column_joins\": [{\n" +
            "            \"dimension_column_name\": \"funnel_name\",\n" +
            "            \"event_column_name\": \"funnel_id\"\n" +
            "        }, {\n" +
            "            \"dimension_column_name\": \"funnel_step_name\",\n" +
            "            \"event_column_name\": \"funnel_step\"\n" +
            "        }, {\n" +
            "            \"dimension_column_name\": \"funnel_path_name\",\n" +
            "            \"event_column_name\": \"funnel_path\"\n" +
            "        }],\n" +
            "        \"column_name\": \"funnel_skey\",\n" +
            "        \"db_table_ref_column_id\": \"funnel_skey\",\n" +
            "        \"shortname\": \"\",\n" +
            "        \"db_table_ref\": \"funnel_d\",\n" +
            "        \"value_source\": \"DIMENSION_TABLE\",\n" +
            "        \"required\": false\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length_min\": 1,\n" +
            "            \"length\": 64\n" +
            "        },\n" +
            "        \"required\": false,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"experiment_id\",\n" +
            "        \"shortname\": \"ei\",\n" +
            "        \"value_source\": \"DEVELOPER\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length_min\": 1,\n" +
            "            \"length\": 64\n" +
            "        },\n" +
            "        \"required\": false,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"experiment_variant\",\n" +
            "        \"shortname\": \"exv\",\n" +
            "        \"value_source\": \"DEVELOPER\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"\",\n" +
            "        \"db_type\": \"INTEGER\",\n" +
            "        \"restrictions\": {},\n" +
            "        \"persisted\": true,\n" +
            "        \"db_table_ref_column_joins\": [{\n" +
            "            \"dimension_column_name\": \"experiment_name\",\n" +
            "            \"event_column_name\": \"experiment_id\"\n" +
            "        }, {\n" +
            "            \"dimension_column_name\": \"experiment_variant\",\n" +
            "            \"event_column_name\": \"experiment_variant\"\n" +
            "        }],\n" +
            "        \"column_name\": \"experiment_skey\",\n" +
            "        \"db_table_ref_column_id\": \"experiment_skey\",\n" +
            "        \"shortname\": \"\",\n" +
            "        \"db_table_ref\": \"experiment_d\",\n" +
            "        \"value_source\": \"DIMENSION_TABLE\",\n" +
            "        \"required\": false\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length_min\": 1,\n" +
            "            \"length\": 32\n" +
            "        },\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"sdk_version\",\n" +
            "        \"shortname\": \"sv\",\n" +
            "        \"value_source\": \"SDK\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"\",\n" +
            "        \"db_type\": \"INTEGER\",\n" +
            "        \"restrictions\": {},\n" +
            "        \"persisted\": true,\n" +
            "        \"db_table_ref_column_joins\": [{\n" +
            "            \"dimension_column_name\": \"sdk_version\",\n" +
            "            \"event_column_name\": \"sdk_version\"\n" +
            "        }],\n" +
            "        \"column_name\": \"sdk_version_id\",\n" +
            "        \"db_table_ref_column_id\": \"sdk_version_id\",\n" +
            "        \"shortname\": \"\",\n" +
            "        \"db_table_ref\": \"sdk_version_d\",\n" +
            "        \"value_source\": \"DIMENSION_TABLE\",\n" +
            "        \"required\": false\n" +
            "    }, {\n" +
            "        \"transport_type\": \"STRING\",\n" +
            "        \"db_type\": \"VARCHAR\",\n" +
            "        \"restrictions\": {\n" +
            "            \"length_min\": 1,\n" +
            "            \"length\": 32\n" +
            "        },\n" +
            "        \"required\": true,\n" +
            "        \"persisted\": false,\n" +
            "        \"column_name\": \"sdk_version_config\",\n" +
            "        \"shortname\": \"svc\",\n" +
            "        \"value_source\": \"SDK\"\n" +
            "    }, {\n" +
            "        \"transport_type\": \"\",\n" +
            "        \"db_type\": \"INTEGER\",\n" +
            "        \"restrictions\": {},\n" +
            "        \"persisted\": true,\n" +
            "        \"db_table_ref_column_joins\": [{\n" +
            "            \"dimension_column_name\": \"sdk_version_config\",\n" +
            "            \"event_column_name\": \"sdk_version_config\"\n" +
            "        }],\n" +
            "        \"column_name\": \"sdk_version_config_id\",\n" +
            "        \"db_table_ref_column_id\": \"sdk_version_config_id\",\n" +
            "        \"shortname\": \"\",\n" +
            "        \"db_table_ref\": \"sdk_version_config_d\",\n" +
            "        \"value_source\": \"DIMENSION_TABLE\",\n" +
            "        \"required\": false\n" +
            "    }, {\n" +
            "        \"transport_type\": \"SHORT\",\n" +
            "        \"db_type\": \"SMALLINT\",\n" +
            "        \"restrictions\": {\n" +
            "            \"range\": [-720, 720]\n" +
            "        },\n" +
            "        \"required\": false,\n" +
            "        \"persisted\": true,\n" +
            "        \"column_name\": \"utc_offset_minutes\",\n" +
            "        \"shortname\": \"uom\",\n" +
            "        \"column_constraints\": \"ENCODE lzo\",\n" +
            "        \"value_source\": \"SDK\"\n" +
            "    }],\n" +
            "    \"analytics_configuration\": {\n" +
            "        \"config_server_url\": {\n" +
            "            \"stage\": \"https://cfg-stg.metrics.example/\",\n" +
            "            \"prod\": \"https://cfg-prd.metrics.example/\",\n" +
            "            \"dev\": \"https://cfg-dv.metrics.example/\"\n" +
            "        },\n" +
            "        \"max_log_size\": 10240,\n" +
            "        \"remote_logging\": false,\n" +
            "        \"error_event_channel_enabled\": false,\n" +
            "        \"config_version\": \"1.0.0.5\",\n" +
            "        \"partner_id\": \"your_partner_id\",\n" +
            "        \"api_server_url\": {\n" +
            "            \"stage\": \"https://collector-stg.metrics.example\",\n" +
            "            \"prod\": \"https://ingest.metrics.example/\",\n" +
            "            \"dev\": \"https://collector-dv.metrics.example/\"\n" +
            "        },\n" +
            "        \"app_id\": \"your_app_id\"\n" +
            "    },\n" +
            "    \"realtime_handlers\": []\n" +
            "}";

    /**
     * Fully qualified class name, used as the Logger tag on every line printMapLog writes.
     * Filtering logs by this name therefore collects all of this wrapper's output, including the
     * start, report and exception messages.
     */
    private static final String TAG = NPMapWrapper.class.getName();
    /**
     * Written only by the built-in start, on the main thread, after the manifest-key check and the
     * activity null check have both passed. A call that returns early leaves the value from any
     * earlier successful call, or the initial value if there was none. No method in this class
     * sends it to NxSignal.
     */
    private static String serviceIdForMap = "";
    /**
     * Set together with serviceIdForMap and stays null until the built-in start gets past its
     * checks. It stores getApplicationContext() rather than the activity, so this process-wide
     * static holds the application context and not a reference tied to one activity's lifetime.
     */
    private static Context applicationContext = null;


    /**
     * Starts NxSignal with the caller's config string and environment, using the manifest
     * "NPAccountMapApiKey" as the key. A missing key does not stop the start: the null value goes
     * to NxSignal.start unchanged, which differs from the built-in overload's rule. Console
     * logging at debug level is forced on, and onResumeUpdate follows the start. Every failure is
     * caught inside the posted runnable and only logged, so the caller never sees an exception or
     * a result.
     */
    public static void loggingStart(final Activity activity, final String config, final String env)
    {
        // The work is handed to runOnUiThread. When the caller is already on the main thread with
        // a non-null activity, it runs before this method returns; otherwise it runs on a later
        // main-loop pass and loggingStart returns first.
        runOnUiThread(activity, new Runnable()
        {
            // activity, config and env are captured as finals by this anonymous Runnable, so it
            // uses the values passed in even when it runs after the method has returned.
            @Override
            public void run()
            {
                // A single try covers the whole sequence, so a failure at any step skips every
                // step after it, including NxSignal.start and onResumeUpdate. Such failures
                // include NameNotFoundException from getApplicationInfo and a null metaData
                // bundle. A null activity also throws at the first dereference and ends up in the
                // same catch.
                try
                {
                    // GET_META_DATA is needed so that applicationInfo.metaData is filled from the
                    // manifest's meta-data entries. Without the flag the bundle is left null and
                    // the key lookup on the next line would throw.
                    ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                    // Bundle.getString returns null when the key is absent or holds a non-string
                    // value, and that null is passed on to NxSignal.start. When the manifest
                    // declares no meta-data at all, metaData itself is null, this line throws, and
                    // control goes to the catch.
                    String externalApiKey = applicationInfo.metaData.getString("NPAccountMapApiKey");
                    // A present key is logged only as ***, and only a null key is shown literally.
                    // The whole config string is logged as well, which for a schema the size of
                    // the embedded one yields a very long line.
                    printMapLog("loggingStart , activity:"+activity+"  apiKey:"+(externalApiKey == null ? "null" : "***")+"  env:"+env+"  config:"+config);
                    // A fresh options object is built on each call and not kept in a field, so the
                    // settings below come only from this call's arguments and the constants
                    // written here.
                    NxSignalOptions options = new NxSignalOptions();
                    // env is forwarded without any check against a list of names. The built-in
                    // overload hard-codes prod in the same place.
                    options.setEnvironment(env);
                    // Automatic launch tracking is switched on in both start paths.
                    options.setAutoTrackLaunchEvents(true);
                    // Console output and debug level are fixed here whatever env says. setOptions
                    // is the wrapper's other method that sets these same two values, and it does
                    // so through a separate options object.
                    options.setOutputLoggingToConsole(true);
                    options.setLogLevel("debug");
                    // The config string is handed over as is and is not parsed or validated by
                    // this class.
                    options.setConfig(config);
                    // Logs the index of the first "sdk_test_action_f" in config, searching from
                    // the start, or -1 when that name is absent. The embedded schema, for example,
                    // contains no such name and would log -1. Because indexOf dereferences config,
                    // a null config throws here, and NxSignal.start below is never reached for
                    // that call.
                    printMapLog("sdk_test_action_f indexOf:"+config.indexOf("sdk_test_action_f",0));
                    // Starts the SDK on the main thread, with the activity as context, the
                    // manifest key read above (possibly null), and the options built here.
                    NxSignal.start(activity, externalApiKey, options);
                    // Reached only when start returned normally, and it is passed the same
                    // activity. This step exists only in this overload; the built-in start path
                    // does not call onResumeUpdate.
                    NxActivityManager.getInstance().onResumeUpdate(activity);

                } catch (Exception e)
                {
                    // The stack trace goes to standard error and the next line goes through
                    // Logger, so each failure shows up in both outputs.
                    e.printStackTrace();
                    // Only the exception's toString is logged through Logger, which gives its
                    // class and message without the stack.
                    printMapLog("In loggingStart exception:"+e.toString());
                }
            }
        });
    }

    /**
     * Starts NxSignal with the embedded schema, environment prod and the NXSIGNAL_API_KEY
     * constant. Before that it checks the manifest, and a non-empty "NPAccountMapApiKey" makes it
     * return without starting anything or storing serviceID. It posts to the main thread like the
     * other overload. Lookup failures are printed and ignored, but the start itself has no catch.
     * serviceID is only stored in a static field and is not passed to NxSignal here.
     */
    public static void loggingStart(final Activity activity, final String serviceID)
    {
        // With a null activity the runnable is posted through the main Looper instead. The null
        // check inside can still run and log, but only after the manifest lookup has thrown and
        // been caught.
        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {

                // An api key in the app manifest takes precedence over the built-in configuration
                String mapServerUrl = null;
                // Failures in this lookup do not stop the start, because the catch prints them and
                // execution moves on to the checks below. For example, a manifest without
                // meta-data makes metaData null and getString throws. mapServerUrl then stays null
                // and the embedded config is used unchanged. A null activity throws on
                // getPackageManager and is handled the same way.
                try {
                    ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                    // The key is read only to decide whether to bail out, and this overload never
                    // passes it to NxSignal.
                    String externalApiKey = applicationInfo.metaData.getString("NPAccountMapApiKey");
                    // Read in the same try as the key, so any failure before this line also leaves
                    // the URL override unset. A manifest without this entry gives null, which
                    // selects the embedded config with its own URLs.
                    mapServerUrl = applicationInfo.metaData.getString("NPAccountMapServerUrl");
                    // Only a non-null key with at least one character makes this path stop. An
                    // absent key, or one present with zero length, lets the built-in start go
                    // ahead.
                    if ( externalApiKey != null && externalApiKey.length() > 0 ) {
                        printMapLog("external map api key already setting. internal map api start was skipped.");
                        // Returning here leaves serviceIdForMap and applicationContext as they
                        // were, whether still unset or holding values from an earlier successful
                        // call.
                        return;
                    }
                }catch(Exception e ){
                    // Unlike the other overload, nothing is sent through Logger here; the trace
                    // goes only to standard error. Execution then falls through to the activity
                    // check and the start.
                    e.printStackTrace();
                }
                // The built-in start needs the activity; without one it ends here, as the other
                // overload does.
                if (activity == null) {
                    // With a null activity the getPackageManager call above has already thrown and
                    // been printed. This branch then ends the run, so nothing is stored and
                    // nothing is started.
                    printMapLog("toy internal map api init was skipped: no activity.");
                    return;
                }

                // This is logged before the fields are written and before any option is set, so
                // seeing it means the manifest check and the activity check both passed.
                printMapLog("toy internal map api init will be started");
                // Stored before NxSignal.start, so the value is kept even when the start that
                // follows throws.
                serviceIdForMap = serviceID;
                // The application context is taken from the activity that passed the null check.
                // This section has no try, so an exception from here down to NxSignal.start is not
                // caught in this runnable.
                applicationContext = activity.getApplicationContext();

                // These options differ from the config overload in three ways: the environment is
                // fixed, console logging is off, and no log level is set, so the level is whatever
                // NxSignalOptions holds by default.
                NxSignalOptions options = new NxSignalOptions();
                // Fixed to prod whatever the build is. The stage and dev URL entries in the
                // embedded schema still sit beside the prod ones, and the override below rewrites
                // all of them alike.
                options.setEnvironment("prod");
                options.setAutoTrackLaunchEvents(true);
                // Console logging starts off here. setOptions can pass a different flag later
                // through NxSignal.setOptions.
                options.setOutputLoggingToConsole(false);
                // The built-in schema defines the events purchase_f, launch_f, sdk_billing_f,
                // sdk_action_f, sdk_response_f and econ_f, plus parameters_for_all_events. Its
                // batching settings are 30 for max_events_per_batch_send, 20 for the queue flush
                // threshold and 100 for max_acceptable_queue_size. Renaming or dropping an event
                // or a field there changes what reportRevenueEvent and billingAction must send.
                // A manifest "NPAccountMapServerUrl" points all the built-in server URLs at that host
                // instead (the loopback stand-in in the tests and the start example).
                options.setConfig(mapServerUrl == null ? nxsignalConfig
                        : nxsignalConfig.replaceAll("https://[^\"]*\\.example/?", mapServerUrl));
                NxSignal.start(activity, NXSIGNAL_API_KEY, options);

            }
        });
    }

    /**
     * Runs the runnable on the main thread, through the activity when there is one and through a
     * Handler on the main Looper otherwise. Activity.runOnUiThread runs the runnable at once when
     * called on the UI thread and posts it otherwise. The Handler path always posts. With a null
     * activity the work therefore happens on a later loop pass even when the caller is already on
     * the main thread.
     */
    private static void runOnUiThread(Activity activity, Runnable runnable)
    {
        if (activity != null)
        {
            // This is the only branch that can run the runnable synchronously, which happens when
            // the caller is already on the UI thread.
            activity.runOnUiThread(runnable);
        } else
        {
            // A new Handler is made for each call. The main Looper exists for the whole life of an
            // Android process, so this post works from any thread.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Sends one event of whatever type the caller names. The type is not checked against any
     * schema here, and the fields are converted to a Map first. A null jsonFields becomes an empty
     * object, so the event is still sent, just with no caller fields. It runs on the calling
     * thread, and any exception from conversion or reporting is logged and swallowed, so the
     * caller gets no failure signal.
     */
    public static void reportCustomEvent(String eventType, JSONObject jsonFields)
    {
        try
        {
            // This first log shows the input exactly as given, so a null jsonFields prints as null
            // here.
            printMapLog("reportCustomEvent , eventType :"+eventType+"  jsonFields :"+jsonFields);
            if (jsonFields == null)
            {
                // The substitution changes only the local reference, and a null argument never
                // becomes an object that the caller holds.
                jsonFields = new JSONObject();
            }
            // Logged again after the substitution, so a null input now appears as {} and shows
            // that an empty field set is sent.
            printMapLog("reportCustomEvent , jsonFields:"+jsonFields);
            // NxUtils does the conversion, and NxSignal receives this map rather than the
            // JSONObject.
            Map<String, Object> fields = NxUtils.convertJSONObjectToMap(jsonFields);
            printMapLog("reportCustomEvent , fields:"+fields);
            // The third argument is null in every reportCustomEvent call in this class.
            NxSignal.reportCustomEvent(eventType, fields, null);
        } catch (Exception e)
        {
            // Only toString is logged, with no stack trace, unlike the start paths, which also
            // print the trace.
            printMapLog("In reportCustomEvent exception:"+e.toString());
        }
    }

    /**
     * Builds a fresh options object that sets only the console-logging flag and the log level, and
     * hands it to NxSignal.setOptions. Environment, config and launch tracking are not set on it.
     * It runs on the calling thread with no try, so an exception from NxSignal reaches the caller.
     * logLevel is passed unchecked, and the config start path uses "debug" for the same setting.
     */
    public static void setOptions(boolean loggingEnabled, String logLevel ){
        // The arguments are logged before anything is applied, so this line appears even when the
        // SDK call below throws.
        printMapLog("setOption loggingEnabled:"+loggingEnabled+"  logLevel:"+logLevel);

        NxSignalOptions options = new NxSignalOptions();
        options.setOutputLoggingToConsole(loggingEnabled);
        options.setLogLevel(logLevel);
        NxSignal.setOptions( options );
    }

    /**
     * Reports a purchase_f event. The six named arguments fill, under their schema column names,
     * the six purchase_f parameters that the embedded schema marks as required. Optional schema
     * fields such as promotion_id, discount_id, item_purchased, quantity_purchased and
     * current_balance can ride in jsonFields. The named values are written after whatever
     * jsonFields already holds, so they overwrite any same-named keys. Exceptions are logged and
     * swallowed.
     */
    public static void reportRevenueEvent(String iapSku, String displayedPrice, String priceLocale,
                                          String receiptId, String storeId, String paymentType, JSONObject jsonFields)
    {
        try
        {
            if (jsonFields == null)
            {
                // A null jsonFields is replaced by an empty object, so the event carries only the
                // six named fields.
                jsonFields = new JSONObject();
            }

            // put writes into the caller's own object, so after this call the JSONObject passed in
            // also holds these six keys. Android's JSONObject.put removes the key when the value
            // is null. A null iapSku therefore leaves iap_sku out of the event instead of sending
            // a null.
            jsonFields.put("iap_sku", iapSku);
            // The price goes as a string, and the embedded schema gives displayed_price transport
            // type STRING with a length of 1 to 20 characters.
            jsonFields.put("displayed_price", displayedPrice);
            // The embedded schema allows price_locale between 1 and 8 characters.
            jsonFields.put("price_locale", priceLocale);
            // The embedded schema allows receipt_id up to 128 characters, longer than the other
            // fields set here.
            jsonFields.put("receipt_id", receiptId);
            jsonFields.put("store_id", storeId);
            // In the embedded schema payment_type must be one of currency, credits, code or
            // refund, at most 16 characters. Nothing here checks the value before it is sent.
            jsonFields.put("payment_type", paymentType);

            // Converted after the puts, so the map includes the six named fields along with
            // anything the caller supplied.
            Map<String, Object> eventMap = NxUtils.convertJSONObjectToMap(jsonFields);

            // The map is logged in full, so receipt ids and other purchase values appear in the
            // debug log.
            printMapLog("reportRevenueEvent , eventMap:"+eventMap);

            // The event name must match the schema key purchase_f exactly, because that is the
            // entry whose parameter list the fields above follow.
            NxSignal.reportCustomEvent("purchase_f", eventMap, null);
        } catch (Exception e)
        {
            // Any failure, whether from put or from reporting, ends here, and nothing tells the
            // caller whether the purchase was reported.
            printMapLog("In reportRevenueEvent exception:"+e.toString());
        }
    }

    /**
     * Converts the whole object to a Map and passes it to NxSignal.setGlobalDefaultValues. It runs
     * on the calling thread. A null argument is logged as "null" and still passed to the
     * converter, and any exception that follows lands in the catch and is only logged.
     */
    public static void setGlobalDefaultValues(JSONObject jsonFields)
    {
        try {
            // The ternary guards only this log line, so a null argument is not filtered out here.
            printMapLog("setGlobalDefaultValues :"+(jsonFields==null?"null":jsonFields.toString()));

            // Conversion and hand-off share this one statement, so a failed conversion means the
            // SDK is never called for this input.
            NxSignal.setGlobalDefaultValues( NxUtils.convertJSONObjectToMap(jsonFields) );

        }
        catch( Exception e )
        {
            // As in the other reporters, only toString is logged and the caller is not told.
            printMapLog("In setGlobalDefaultValues, exception:"+e.toString());
        }
    }

    /**
     * Reads the SDK's global defaults back as a JSONObject. It never returns null: it gives an
     * empty object when the SDK returns null or when anything throws. Callers therefore cannot
     * tell "no defaults" from "read failed" by the result alone.
     */
    public static JSONObject getGlobalDefaultValues()
    {
        JSONObject jsonObject;

        try
        {
            // Whatever map the SDK returns here is wrapped on the next line.
            Map<String, Object> globalDefaultValues = NxSignal.getGlobalDefaultValues();

            // The JSONObject(Map) constructor throws on a null key. The catch turns that case into
            // the same empty result as a null map.
            jsonObject = globalDefaultValues == null ? new JSONObject() : new JSONObject(globalDefaultValues);
        }
        catch( Exception e)
        {
            printMapLog("In getGlobalDefaultValues, exception:"+e.toString());
            // The fallback matches the null-map case, so a failed read and an empty read return
            // the same thing.
            jsonObject = new JSONObject();
        }

        // A single return point, with jsonObject set on every path above.
        return jsonObject;
    }

    /**
     * Returns the UUID held by the SDK's generated-values singleton. There is no logging and no
     * try, so an exception from that call reaches the caller.
     */
    public static String getNexonDeviceId(){
        return NxSDKGeneratedValues.getInstance().getUUID();
    }

    /**
     * Logs the value in full, then forwards it to NxSignal.setNPSN on the calling thread. There is
     * no try, so exceptions reach the caller. The embedded schema also lists an npsn field inside
     * sdk_billing_f, which billingAction callers fill separately.
     */
    public static void setNpsn( String npsn ){
        printMapLog("setNpsn :"+npsn);
        NxSignal.setNPSN( npsn );
    }

    /**
     * Reports sdk_billing_f with the caller's map. Unlike the other reporters it neither logs nor
     * catches, so an exception from NxSignal reaches the caller. The embedded schema gives this
     * event nine fields: stamp_id, npsn, ticket_id, p_id, client_id, state, stamp_token,
     * error_code and error_message. None of them is marked required. state and error_code are
     * INTEGER, stamp_token allows up to 1024 characters, and the rest allow up to 64.
     */
    public static void billingAction( HashMap<String,Object> fields ){
        // Null becomes a new empty HashMap, so the event is still sent with no fields. Otherwise
        // the caller's map is passed on without being copied in this class.
        Map<String,Object> eventMap = fields == null ? new HashMap<String,Object>() : fields;
        // The event name must match the schema key sdk_billing_f exactly.
        NxSignal.reportCustomEvent("sdk_billing_f", eventMap, null );
    }

    /**
     * Every log line in this class goes through here, at debug level and under TAG. Whether a line
     * prints depends on Logger and not on the NxSignal console-logging options set in the start
     * paths or in setOptions.
     */
    private static void printMapLog(String log){
        Logger.d( TAG, log );
    }
}
