package com.jalrafen.billing;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Product bean describing a store item and its purchase state.
 */

public class Product implements Parcelable {
    /** SKU identifier. */
    public String sku = "";

    /** Title of this product. */
    public String title = "";
    /** Description of this product. */
    public String description = "";

    /** Currency of the price. */
    public String priceCurrency = "";
    /** Price of this product in its currency. */
    public String price = "";
    /** True if user purchased this product. */
    public boolean purchased;
    /** Refundable flag. */
    public boolean refundable;
    /** True if user owns this product. */
    public boolean owned;
    /** True if purchase is pending. */
    public boolean pending;
    /** General order information.  */
    public String orderId = "";
    /** Purchase token. */
    public String purchaseToken = "";
    /** Store receipt, when the store gives one apart from the purchase token. */
    public String receipt;
    /** Store product id of a single-product item (a Bible's related material). */
    public String productId = "";
    /** Product ids. */
    public List<String> productIds = new ArrayList<>();

    /** Linked product ids. */
    public List<String> linkedProductIds = new ArrayList<>();

    /** Categories. */
    public List<String> categories = new ArrayList<>();

    /** Flag for introductory offers. */
    public boolean introductory;
    /** True if product is eligible for free trial. */
    public boolean freeTrial;
    /** True if product is family shareable. */
    public boolean familyShared;

    /** Time after which product is available. */
    public long availableAt;
    /** Product can be purchased multiple times. */
    public boolean consumable;
    /** Product is a subscription. */
    public boolean subscription;
    /** Length of the trial in days. */
    public int trialDays;
    /** Hours after the last purchase until the product can be purchased again. */
    public int cooldownHours;
    /** Trial began here. */
    public long trialStartTime;
    /** Last time product was charged. */
    public long lastPurchaseTime;
    /** Purchase signature. */
    public String signature = "";
    /** Developer payload. */
    public String developerPayload = "";
    /** Has the purchase been acknowledged. */
    public boolean acknowledged;
    // --- store area: rental offer of a resource (prices, viewing window, episode products) ---
    public String rentPrice = "";
    public long expiryTime;
    public String startWithin = "";
    public String viewingPeriod = "";
    public List<String> episodeProductIds = new ArrayList<>();

    /**
     * Used by CREATOR; every field keeps its initial value until overwritten from the parcel.
     */
    public Product() {
    }

    /** No special contents. */
    @Override
    public final int describeContents() {
        return 0;
    }

    /** Read a new instance for this custom model from a Parcel. */
    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        @Override
        public final Product createFromParcel(Parcel in) {

            // Fields are read in exactly the order writeToParcel writes them. A field added on one
            // side must be added at the same position on the other, or every later value is
            // misread.
            Product product = new Product();
            product.sku = in.readString();
            product.title = in.readString();
            product.description = in.readString();
            product.price = in.readString();
            product.priceCurrency = in.readString();
            product.purchased = in.readByte() != 0;
            product.refundable = in.readByte() != 0;
            product.owned = in.readByte() != 0;
            product.pending = in.readByte() != 0;
            product.orderId = in.readString();
            product.purchaseToken = in.readString();
            // Fills the empty lists created by the field initializers.
            in.readStringList(product.productIds);
            in.readStringList(product.linkedProductIds);
            in.readStringList(product.categories);
            product.introductory = in.readByte() != 0;
            product.freeTrial = in.readByte() != 0;
            product.familyShared = in.readByte() != 0;
            product.availableAt = in.readLong();
            product.consumable = in.readByte() != 0;
            product.subscription = in.readByte() != 0;
            product.trialDays = in.readInt();
            product.cooldownHours = in.readInt();
            product.trialStartTime = in.readLong();
            // Read after trialStartTime, so the clamp in setLastPurchaseTime compares against the
            // parceled trial start.
            product.setLastPurchaseTime(in.readLong());
            product.signature = in.readString();
            product.developerPayload = in.readString();
            product.acknowledged = in.readByte() != 0;

            return product;
        }

        /** Produce an typed array of the specified size. */
        @Override
        public final Product[] newArray(int s) {
            return new Product[s];
        }
    };

    /**
     * Get a formatted date string when subscription can be re-purchased.
     * @return A date string when subscription can be re-purchased, or an empty string.
     */
    public final String getNextPurchaseDate() {
        String renewal = "";
        if (this.subscription) {
            if (this.lastPurchaseTime > 0) {
                // The 60L keeps the product in long, so 24 cooldown hours add 86,400,000 ms. A
                // date is returned only while that moment lies in the future.
                long milliSeconds = this.lastPurchaseTime + (this.cooldownHours * 60L * 60 * 1000);
                long curDate = System.currentTimeMillis();
                // Cooldown not over yet.
                if (curDate < milliSeconds) {
                    Date date = new Date(milliSeconds);
                    DateFormat formatter = DateFormat.getDateTimeInstance();
                    renewal = formatter.format(date);
                }
            }
        }
        return renewal;
    }

    /**
     * Create a date string that can be used for the free trial end date.
     * @return A date string that can be used for the free trial end date.
     */
    public final String getTrialEndDate() {
        String expiry = "";

        if (this.subscription) {
            // Example: 3600 seconds left gives a date one hour from now.
            long trialTimeLeft = this.getTrialSecondsLeft();

            if (trialTimeLeft > 0) {
                // Millis until expiry since 1970.
                long milliSeconds = trialTimeLeft * 1000 + System.currentTimeMillis();
                Date date = new Date(milliSeconds);
                DateFormat formatter = DateFormat.getDateTimeInstance();
                expiry = formatter.format(date);
            }
        }
        return expiry;
    }

    /**
     * Check if the product is available yet.
     * @return True if product is currently available.
     */
    public final boolean isAvailable() {
        // An availableAt of 0, or any past time, means available now.
        return System.currentTimeMillis() >= this.availableAt;
    }

    /**
     * Check if subscription has expired.
     * @return True if subscription has expired.
     */
    public final boolean isExpired() {
        long gracePeriod;
        long gracePeriodMilli;
        long curMilli;
        long curDate;

        // Non-subscriptions always report expired, and so do subscriptions with neither a purchase
        // nor a trial start.
        boolean expired = true;

        if (this.subscription) {
            if (this.lastPurchaseTime > 0) {
                // Expired once the trial time is used up.
                gracePeriod = this.getTrialSecondsLeft();
                if (gracePeriod > 0) {
                    // Convert from millis to seconds.
                    gracePeriod = this.lastPurchaseTime / 1000;
                    curMilli = System.currentTimeMillis();
                    curDate = curMilli / 1000;

                    Date debugDate = new Date(this.lastPurchaseTime);
                    DateFormat formatter = DateFormat.getDateTimeInstance();
                    String lastPurchaseStr = formatter.format(debugDate);

                    debugDate = new Date(curMilli);
                    formatter = DateFormat.getDateTimeInstance();
                    String curDateStr = formatter.format(debugDate);

                    gracePeriodMilli = this.lastPurchaseTime + ((long) this.cooldownHours * 60 * 60 * 1000);
                    debugDate = new Date(gracePeriodMilli);
                    formatter = DateFormat.getDateTimeInstance();
                    String gracePeriodStr = formatter.format(debugDate);

                    // Compared in seconds: a purchase at 1,000,000 s with 24 cooldown hours
                    // expires after 1,086,400 s.
                    expired = curDate > (gracePeriod + ((long) this.cooldownHours * 60 * 60));
                }
            }
            // Free trial not expired.
            else if (this.trialStartTime > 0) {
                if (this.getTrialSecondsLeft() > 0) {
                    expired = false;
                }
            }
        }
        return expired;
    }

    /**
     * Set the last purchase time; a non-zero time is never earlier than the trial start.
     */
    public final void setLastPurchaseTime(long newTime) {
        // Example: trial start 5000 and new time 3000 store 5000; a new time of 0 is kept as is.
        if (newTime != 0 && newTime < this.trialStartTime) {
            newTime = this.trialStartTime;
        }
        this.lastPurchaseTime = newTime;
    }

    /**
     * Remaining time of the free trial in seconds.
     * @return Remaining time of the free trial in seconds.
     */
    public final long getTrialSecondsLeft(){
        long startSecs = this.trialStartTime / 1000;
        long curSecs = System.currentTimeMillis() / 1000;

        // Example: a 7-day trial started 2 days ago leaves 5 × 86400 = 432,000 s. The 86400L keeps
        // the product in long. Past the end the result is 0, never negative.
        long secondsLeft = ((startSecs + (this.trialDays * 86400L)) - curSecs);

        if (secondsLeft > 0) {
            return secondsLeft;
        } else {
            return 0;
        }
    }

    /**
     * Each boolean goes out as one byte, 1 or 0. The order must stay identical to
     * createFromParcel.
     */
    @Override
    public final void writeToParcel(Parcel dest, int parcelableFlags) {

        dest.writeString(this.sku);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.price);
        dest.writeString(this.priceCurrency);
        dest.writeByte((byte) (this.purchased ? 1 : 0));
        dest.writeByte((byte) (this.refundable ? 1 : 0));
        dest.writeByte((byte) (this.owned ? 1 : 0));
        dest.writeByte((byte) (this.pending ? 1 : 0));
        dest.writeString(this.orderId);
        dest.writeString(this.purchaseToken);
        dest.writeStringList(this.productIds);
        dest.writeStringList(this.linkedProductIds);
        dest.writeStringList(this.categories);
        dest.writeByte((byte) (this.introductory ? 1 : 0));
        dest.writeByte((byte) (this.freeTrial ? 1 : 0));
        dest.writeByte((byte) (this.familyShared ? 1 : 0));
        dest.writeLong(this.availableAt);
        dest.writeByte((byte) (this.consumable ? 1 : 0));
        dest.writeByte((byte) (this.subscription ? 1 : 0));
        dest.writeInt(this.trialDays);
        dest.writeInt(this.cooldownHours);
        dest.writeLong(this.trialStartTime);
        dest.writeLong(this.lastPurchaseTime);
        dest.writeString(this.signature);
        dest.writeString(this.developerPayload);
        dest.writeByte((byte) (this.acknowledged ? 1 : 0));
    }

    // Accessors under the names the store screens use; the database columns in
    // BillingManager.saveProduct give each field's meaning.

    /** Name of the product ("name" column). */
    public final String getName() { return this.sku; }

    /** Store SKU of the rental ("rental_sku" column). */
    public final String getRentalSku() { return this.signature; }

    /** True if the product can be rented ("isRental" column). */
    public final boolean isRentable() { return this.consumable; }

    /** Date by which a rental must be started, or "". */
    public final String getStartByDate() { return getTrialEndDate(); }

    /** Date by which a started rental must be finished, or "". */
    public final String getFinishByDate() { return getNextPurchaseDate(); }

    public final void setReceipt(String receipt) { this.orderId = receipt; }

    public final void setBoughtFromAppStore(boolean bought) { this.owned = bought; }

    public final void setRented(boolean rented) { this.subscription = rented; }

    /** Time the rental was bought ("date_rented_ms" column). */
    public final void setRentalDateMS(long time) { this.trialStartTime = time; }

    /** Time the rental was started ("date_rental_started_ms" column). */
    public final void setRentalStartedMS(long time) { setLastPurchaseTime(time); }

    /** Same as setRentalStartedMS. */
    public final void setRentalStartTime(long time) { setLastPurchaseTime(time); }
}
