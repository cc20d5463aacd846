/*
 * Declares an empty final class with no fields or methods, holding no state.
 */
package com.briteto.roamtool.pay;

public final class BillingManager$$ExternalSyntheticBackport2 {
}
