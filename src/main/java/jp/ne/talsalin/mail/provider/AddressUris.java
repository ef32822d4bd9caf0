/*
 * Builds the three DeliveryReport URIs from the provider base URI; deliveryReportUri and
 * deliveryStatusUri both hold the message URI.
 */
package jp.ne.talsalin.mail.provider;

import android.net.Uri;

/**
 * DeliveryReport URIs
 */
public final class AddressUris {
	public static final Uri CONTENT_URI = Uri.parse(MessageUris.baseUri + "/DeliveryReport");
	public static final Uri ADDRESS_URI = Uri.parse(MessageUris.baseUri + "/DeliveryReport/address");
	public static final Uri MESSAGE_URI = Uri.parse(MessageUris.baseUri + "/DeliveryReport/message");
	public static final Uri deliveryReportUri = MESSAGE_URI;
	public static final Uri deliveryStatusUri = MESSAGE_URI;
}
