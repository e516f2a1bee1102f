/*
 * Describes one feature entitlement for an account: its code, kind, remaining time and whether it
 * can be bought. A bean starts empty, is filled from a parsed feature JSON entry, or is read from
 * a cursor row by fixed column position. setTimeLeft stamps timeBase with the current wall-clock
 * millis, so a remaining time is read relative to that moment. Equality and hashing compare all
 * seven data fields.
 */
package com.galsario.remote.bean;

import android.database.Cursor;

import com.galsario.fulong.json.FulongFeaturesJson;
import com.galsario.remote.utils.ObjectEquality;

import java.io.Serializable;

public class FeatureBean implements Serializable {
	private final int maxTries = 30;

	/**
	 * -1 marks a bean that did not come from a database row; only the cursor constructor sets a
	 * real value.
	 */
	private long rowId = -1;
	private String account;
	private String featureCode;
	private String kind;
	private Long timeLeft;
	private long timeBase;
	private boolean purchasable = true;

	public FeatureBean() {
		super();
	}

	public FeatureBean(FulongFeaturesJson.FulongFeatureJson fulongFeature) {
		super();

		featureCode = fulongFeature.getCode();
		kind = fulongFeature.getKind();
		purchasable = fulongFeature.isPurchasable();
		// Going through the setter also records timeBase as now, so a JSON-built bean's clock
		// starts at construction.
		setTimeLeft(fulongFeature.getTimeLeft());
	}

	public FeatureBean(Cursor cursor) {
		super();

		// Columns are read by position 0–5 (row id, account, code, kind, time left, time base);
		// purchasable is not read here and keeps its default true.
		rowId = (long) cursor.getInt(0);
		account = cursor.getString(1);
		featureCode = cursor.getString(2);
		kind = cursor.getString(3);
		// getLong returns a primitive, so this constructor never leaves timeLeft null, and
		// isUsable then depends only on the stored number.
		timeLeft = (Long) cursor.getLong(4);
		timeBase = (long) cursor.getLong(5);
	}

	public long getRowId() {
		return rowId;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(final String account) {
		this.account = account;
	}

	public String getFeatureCode() {
		return featureCode;
	}

	public String getKind() {
		return kind;
	}

	public Long getTimeLeft() {
		return timeLeft;
	}

	public void setTimeLeft(Long time) {
		timeLeft = time;
		timeBase = System.currentTimeMillis();
	}

	public long getTimeBase() {
		return timeBase;
	}

	/**
	 * @return true if the time left is unknown or still positive, otherwise false.
	 */
	public boolean isUsable() {
		boolean res = true;
		if (timeLeft != null) {
			if (timeLeft <= 0) {
				res = false;
			}
		}

		return res;
	}

	@Override
	public String toString() {
		StringBuffer strbuf = new StringBuffer();

		strbuf.append(" Account:" + account);
		strbuf.append(" FeatureCode:" + featureCode);
		strbuf.append(" Kind:" + kind);
		strbuf.append(" TimeLeft:" + timeLeft);
		strbuf.append(" TimeBase:" + timeBase);

		return strbuf.toString();
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares; change both together, or equal beans
		// may hash differently.
		return ObjectEquality.hashAll(rowId, account, featureCode, kind, timeLeft, timeBase, purchasable);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		else if (obj == null)
			return false;
		else if (!(obj instanceof FeatureBean))
			return false;
		
		FeatureBean that = (FeatureBean) obj;
		// Because rowId and timeBase take part, two beans for the same feature are unequal if they
		// come from different rows or were stamped at different times.
		if (!ObjectEquality.areEqual(this.rowId, that.rowId) ||
			!ObjectEquality.areEqual(this.account, that.account) ||
			!ObjectEquality.areEqual(this.featureCode, that.featureCode) ||
			!ObjectEquality.areEqual(this.kind, that.kind) ||
			!ObjectEquality.areEqual(this.timeLeft, that.timeLeft) ||
			!ObjectEquality.areEqual(this.timeBase, that.timeBase) ||
			!ObjectEquality.areEqual(this.purchasable, that.purchasable))
			
			return false;

		return true;
	}
}
