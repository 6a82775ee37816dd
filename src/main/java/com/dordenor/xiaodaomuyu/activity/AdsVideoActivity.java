/*
 * Inherits AdsActivity unchanged, so launching it only logs its intent.
 */
package com.dordenor.xiaodaomuyu.activity;

public class AdsVideoActivity extends AdsActivity {
}
