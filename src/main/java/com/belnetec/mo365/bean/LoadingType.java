/*
 * Four loading modes; the enum has no fields or behaviour of its own.
 */
package com.belnetec.mo365.bean;

public enum LoadingType {
	DEFAULT_WAY, NEWS_VIEW, GIFT_VIEW, BY_SETTING
}
