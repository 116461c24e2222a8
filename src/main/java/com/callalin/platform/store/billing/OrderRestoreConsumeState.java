package com.callalin.platform.store.billing;

/**
 * The server consume of a purchase found by restore.
 */
class OrderRestoreConsumeState extends OrderConsumeState {

    @Override
    protected String getConsumeType() {
        return CONSUME_TYPE_RESTORE;
    }
}
