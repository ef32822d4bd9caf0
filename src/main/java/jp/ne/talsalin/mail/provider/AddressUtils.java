/*
 * Classifies a part by MIME type, falling back to its file name. Each media check tests a
 * case-insensitive type prefix such as image/ first, then asks MessageUtil about the name; the
 * text check only looks for a .txt ending. The attachment, media and displayable variants delegate
 * to these same checks.
 */
package jp.ne.talsalin.mail.provider;

import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * Content type checks for attachments and legacy MMS parts
 */
public final class AddressUtils {

    private AddressUtils() {
    }

    // Legacy multipart part files whose parts are read by loadPartFile
    public static boolean isDirectPartType(String contentType) {
        // Exact, case-sensitive comparison against the two WAP multipart types, unlike the prefix
        // checks below.
        return "application/vnd.wap.multipart.alternative".equals(contentType)
                || "application/vnd.wap.multipart.related".equals(contentType);
    }

    public static boolean isImageType(String contentType, String name) {
        return hasPrefix(contentType, "image/") || MessageUtil.isImageFile(name);
    }

    public static boolean isAudioType(String contentType, String name) {
        return hasPrefix(contentType, "audio/") || MessageUtil.isAudioFile(name);
    }

    public static boolean isVideoType(String contentType, String name) {
        return hasPrefix(contentType, "video/") || MessageUtil.isVideoFile(name);
    }

    public static boolean isTextType(String contentType, String name) {
        // && binds tighter than ||, so a null name just fails the extension test; type null with
        // name NOTE.TXT gives true.
        return hasPrefix(contentType, "text/") || name != null && name.toLowerCase().endsWith(".txt");
    }

    public static boolean isImageAttachment(String contentType, String name) {
        return isImageType(contentType, name);
    }

    public static boolean isAudioAttachment(String contentType, String name) {
        return isAudioType(contentType, name);
    }

    public static boolean isVideoAttachment(String contentType, String name) {
        return isVideoType(contentType, name);
    }

    /**
     * True for image, audio or video; text parts are not counted.
     */
    public static boolean isMediaAttachment(String contentType, String name) {
        return isImageType(contentType, name) || isAudioType(contentType, name)
                || isVideoType(contentType, name);
    }

    public static boolean isDisplayable(String contentType, String name) {
        return isMediaAttachment(contentType, name);
    }

    private static boolean hasPrefix(String contentType, String prefix) {
        // A null type gives false; lower-casing first means IMAGE/PNG still matches image/.
        return contentType != null && contentType.toLowerCase().startsWith(prefix);
    }
}
