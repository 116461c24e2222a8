package kr.co.callalin.toy.api.result;

/**
 * The migration code another platform's device enters to take over this account.
 */
public class NXToyCreateMGTokenForGcidResult extends NXToyCreateMGTokenResult {
}
