/*
 * Holds one subscription record that Gson fills from JSON, with every accessor synchronized on the
 * instance. Numeric fields default to Integer.MIN_VALUE, which marks a value missing from the
 * JSON. subsVersion selects the layout: version 4 reads slots and end_date, and other versions
 * read devices and expiry. fromJson parses into a fresh object and copies it into this one, so
 * existing references see the new values. The expiry and end-date getters fill missing values on
 * first read and store them, using Integer.MAX_VALUE for recurrent subscriptions.
 */
package com.bd.android.connect.subscriptions;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;

import app.cloud2.JsonHelper;

import time.Clock;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.concurrent.TimeUnit;

class SubscriptionInfo2 {

	@SerializedName("app_id")
	private String appId = null;

	@SerializedName("type")
	private String type = null;

	@SerializedName("bundle_id")
	private String bundleId = null;

	@SerializedName("plan_name")
	private String planName = null;

	@SerializedName("bundle_friendly_name")
	private String bundleFriendlyName = null;

	@SerializedName("commercial_id")
	private String commercialId = null;

	/**
	 * Seconds, since getValidityDays converts it with SECONDS.toMillis.
	 */
	@SerializedName("validity")
	private long validity = Integer.MIN_VALUE;

	@SerializedName("app_params")
	private AppParams2 appParams = null;

	@SerializedName("metadata")
	private SubscriptionMetadata metadata = null;

	@SerializedName("expiry")
	private long expiry = Integer.MIN_VALUE;

	@SerializedName("last_update")
	private long lastUpdate = Integer.MIN_VALUE;

	@SerializedName("life_cycle")
	private String lifeCycle = null;

	@SerializedName("devices")
	private int devices = Integer.MIN_VALUE;

	@SerializedName("active_devices")
	private int activeDevices = Integer.MIN_VALUE;

	@SerializedName("server_time")
	private long serverTime = Integer.MIN_VALUE;

	@SerializedName("status")
	private int status = Integer.MIN_VALUE;

	@SerializedName("service_id")
	private String serviceId = null;

	@SerializedName("countable")
	private int countable = Integer.MIN_VALUE;

	@SerializedName("active_slots")
	private int activeSlots = Integer.MIN_VALUE;

	@SerializedName("slots")
	private int slots = Integer.MIN_VALUE;

	@SerializedName("end_date")
	private long endDate = Integer.MIN_VALUE;

	/**
	 * Defaults to 3 when the JSON omits it; only the value 4 switches devices and expiry over to
	 * slots and end date.
	 */
	@SerializedName("subs_version")
	private int subsVersion = 3;

	public SubscriptionInfo2() {
	}

	/**
	 * References are copied as they are, so appParams and metadata become shared with the source
	 * object.
	 */
	public final synchronized void copyFrom(@NonNull SubscriptionInfo2 info) {
		this.bundleId = info.bundleId;
		this.planName = info.planName;
		this.bundleFriendlyName = info.bundleFriendlyName;
		this.commercialId = info.commercialId;
		this.devices = info.devices;
		this.activeDevices = info.activeDevices;
		this.expiry = info.expiry;
		this.serverTime = info.serverTime;
		this.lastUpdate = info.lastUpdate;
		this.lifeCycle = info.lifeCycle;
		this.status = info.status;
		this.type = info.type;
		this.appParams = info.appParams;
		this.metadata = info.metadata;
		this.appId = info.appId;
		this.validity = info.validity;
		this.serviceId = info.serviceId;
		this.countable = info.countable;
		this.activeSlots = info.activeSlots;
		this.slots = info.slots;
		this.endDate = info.endDate;
		this.subsVersion = info.subsVersion;
	}

	public synchronized int getActiveSlots() {
		return this.activeSlots;
	}

	public synchronized AppParams2 getAppParams() {
		return this.appParams;
	}

	public synchronized String getBundleFriendlyName() {
		return this.bundleFriendlyName;
	}

	public synchronized String getBundleId() {
		return this.bundleId;
	}

	public synchronized String getCommercialId() {
		return this.commercialId;
	}

	public synchronized int getCountable() {
		return countable;
	}

	public synchronized int getDaysUntilExpiry() {
		// Both markers pass through unchanged: MIN_VALUE means unknown and MAX_VALUE means
		// recurrent with no fixed end.
		if (this.getExpiryTime() == Integer.MIN_VALUE || this.getExpiryTime() == Integer.MAX_VALUE) {
			return (int) this.getExpiryTime();
		}

		long expiryTimeMillis = TimeUnit.SECONDS.toMillis(this.getExpiryTime());

		// With verbose logging the local clock is used instead of the server time.
		long serverTimeMillis;

		if (BDUtils.isVerboseLoggingEnabled()) {
			serverTimeMillis = Clock.currentTimeMillis();
		} else {
			serverTimeMillis = TimeUnit.SECONDS.toMillis(this.getServerTime());
		}

		// A zero in either timestamp yields the MIN_VALUE unknown marker instead of a day count.
		if (expiryTimeMillis != 0 && serverTimeMillis != 0) {
			// Example: expiry 1,000,000 s and server time 913,600 s are exactly 86,400 s apart,
			// which gives 1; one more second of expiry rounds up to 2. A past expiry gives zero or
			// negative days.
			return (int) Math.ceil((expiryTimeMillis - serverTimeMillis) / (float) TimeUnit.DAYS.toMillis(1));
		}

		return Integer.MIN_VALUE;
	}

	public synchronized int getValidityDays() {
		// Rounds up to whole days, so 90,000 s, just over one day, returns 2.
		return (int)Math.ceil(TimeUnit.SECONDS.toMillis(this.getValidity()) / (float) TimeUnit.DAYS.toMillis(1));
	}

	public synchronized int getDevices() {
		if (this.getSubsVersion() == 4) {
			return this.getSlots();
		}
		return this.devices;
	}

	public synchronized long getEndDate() {
		// A missing end date takes the billing date when auto-renew is on. Otherwise a recurrent
		// life cycle gets MAX_VALUE. The result is stored, so later calls skip both checks.
		if (this.endDate == Integer.MIN_VALUE && this.metadata != null && this.metadata.autoRenew != null && this.metadata.autoRenew) {
			this.endDate = this.metadata.billingDate;
		}

		if (this.endDate == Integer.MIN_VALUE && "recurrent".equals(this.getLifeCycle())) {
			this.endDate = Integer.MAX_VALUE;
		}

		return this.endDate;
	}

	public synchronized long getExpiryTime() {
		if (this.getSubsVersion() == 4) {
			return this.getEndDate();
		}

		// This is the same stored fill as in getEndDate, but only for recurrent life cycles.
		if (this.expiry == Integer.MIN_VALUE && "recurrent".equals(this.getLifeCycle())) {
			this.expiry = Integer.MAX_VALUE;
		}

		return this.expiry;
	}

	public synchronized List<String> getFeatures() {
		// Returns null when the JSON had no app_params; otherwise it returns the stored list
		// itself.
		if (this.appParams == null) {
			return null;
		} else {
			return this.appParams.features;
		}
	}

	public synchronized long getLastUpdate() {
		return this.lastUpdate;
	}

	public synchronized String getLifeCycle() {
		return this.lifeCycle;
	}

	public synchronized SubscriptionMetadata getMetadata() {
		return metadata;
	}

	public synchronized String getPlanName() {
		return planName;
	}

	public synchronized long getServerTime() {
		return this.serverTime;
	}

	public synchronized String getServiceId() {
		return this.serviceId;
	}

	public synchronized int getSlots() {
		return this.slots;
	}

	public synchronized int getSubsVersion() {
		return this.subsVersion;
	}

	public synchronized String getType() {
		return this.type;
	}

	public synchronized long getValidity() {
		return this.validity;
	}

	public SubscriptionInfo2 fromJson(String jsonStr) {
		// When JsonHelper returns null, a fresh default instance is copied instead, so every field
		// is reset to its default.
		SubscriptionInfo2 subs = JsonHelper.fromJson(jsonStr, SubscriptionInfo2.class);

		if (subs == null) {
			subs = new SubscriptionInfo2();
		}

		copyFrom(subs);

		return this;
	}

	public class AppParams2 {
		@SerializedName("features")
		List<String> features;

		@SerializedName("level")
		String level;
	}

	public class SubscriptionMetadata {

		@SerializedName("platform_name")
		String platformName;

		/**
		 * getEndDate uses this as the end date when autoRenew is true.
		 */
		@SerializedName("billing_date")
		long billingDate;

		@SerializedName("billing_cycle")
		int billingCycle;

		@SerializedName("billing_period")
		String billingPeriod;

		/**
		 * Boxed, so an absent value stays null; getEndDate treats null the same as false.
		 */
		@SerializedName("auto_renew")
		Boolean autoRenew;

		@SerializedName("auto_renew_change_ts")
		long autoRenewChangeTs;

	}
}
