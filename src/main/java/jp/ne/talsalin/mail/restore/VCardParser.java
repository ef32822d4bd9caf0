package jp.ne.talsalin.mail.restore;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mailstore.core.mime.store.MimeMessage;

public class VCardParser {
	private static final HashMap SECTION_TYPES = new HashMap(),
			PROPERTY_TYPES = new HashMap();
	/**
	 * Matches one field of plain characters or backslash-escaped separators, so values split only
	 * on unescaped ; : and ,. "Smith;John\;Jr" gives "Smith" and "John\;Jr". Empty fields between
	 * separators are dropped.
	 */
	private static final Pattern ESCAPED_VALUE_PATTERN = Pattern
	.compile("(((\\\\\\\\)*\\\\(;|\\\\|:|,))|[^;\\\\:,])+");
	public static final ArrayList SUPPORTED_PROPERTIES = new ArrayList();

	/**
	 * Only ever decreases, so generated keys are negative and cannot collide with the positive
	 * type ids used as keys. parse() does not reset it.
	 */
	private int nextKey = -1;
	private VCardLineReader reader;
	private FolderNode folder, current;
	private FolderEntry peeked;

	public VCardParser(InputStream reader, Context c) {
		this.reader = new VCardLineReader(reader, c);
	}

	static {
		SECTION_TYPES.put("VBODY", 4);
		SECTION_TYPES.put("VENV", 3);
		SECTION_TYPES.put("VCARD", 2);
		SECTION_TYPES.put("VMSG", 1);

		PROPERTY_TYPES.put("EMAIL", 6);
		PROPERTY_TYPES.put("TEL", 5);
		PROPERTY_TYPES.put("N", 4);
		PROPERTY_TYPES.put("VERSION", 3);
		PROPERTY_TYPES.put("END", 2);
		PROPERTY_TYPES.put("BEGIN", 1);
		PROPERTY_TYPES.put("X-IRMC-STATUS", 7);
		PROPERTY_TYPES.put("X-IRMC-TYPE", 8);
		PROPERTY_TYPES.put("X-IRMC-BOX", 9);
		PROPERTY_TYPES.put("X-S-FOLDERNO", 10);
		PROPERTY_TYPES.put("X-S-FOLDERNAME", 11);
		PROPERTY_TYPES.put("X-S-MESSAGEID", 18);
		PROPERTY_TYPES.put("X-S-MESSAGE_FLAG_LOADED", 19);
		PROPERTY_TYPES.put("X-S-MESSAGE_SYNC_SERVER_ID", 20);
		PROPERTY_TYPES.put("X-S-MESSAGE_FLAG_LOCKED", 21);
		PROPERTY_TYPES.put("X-S-MESSAGE_FLAGS", 22);
		PROPERTY_TYPES.put("X-S-MESSAGE_FLAG_DELIVERY", 23);
		PROPERTY_TYPES.put("X-S-MESSAGE_DELIVERY_DETAIL", 24);
		PROPERTY_TYPES.put("X-S-MESSAGE_STATUS", 25);
		PROPERTY_TYPES.put("X-S-MESSAGE_ATT_PART_IDS", 26);

		PROPERTY_TYPES.put("application_version_name".toUpperCase(), 12);
		PROPERTY_TYPES.put("backup_key_folder_id".toUpperCase(), 13);
		PROPERTY_TYPES.put("backup_key_folder_name".toUpperCase(), 14);
		PROPERTY_TYPES.put("backup_key_folder_order".toUpperCase(), 17);
		PROPERTY_TYPES.put("backup_key_folder_rule_sender".toUpperCase(),
				15);
		PROPERTY_TYPES.put("backup_key_folder_rule_subject".toUpperCase(),
				16);
		PROPERTY_TYPES.put("backup_key_folder_rule_domain".toUpperCase(),
				28);
		PROPERTY_TYPES.put("backup_key_recent_recipient".toUpperCase(), 27);

		SUPPORTED_PROPERTIES.add("X-S-FOLDERNAME");
	}

	static String unescape(String value) {
		return TextUtils.isEmpty(value) ? null : value.replace("\\\\",
				"\\").replace("\\:", ":").replace("\\;", ";").replace("\\,", ",");
	}

	private void openNode(int id) {
		FolderNode node = new FolderNode(current, id);
		if (current != null) {
			current.addChild(node);
		}
		current = node;
	}

	static void splitValues(FolderEntry entry) {
		if (entry != null) {
			ArrayList lines = entry.getLines();
			// Only a single raw value is split. An entry already holding several lines is left as
			// is.
			if (lines != null && lines.size() == 1) {
				String value = (String)lines.get(0);
				entry.clearLines();

				Matcher matcher = ESCAPED_VALUE_PATTERN.matcher(value);
				while (matcher.find()) {
					entry.addLine(unescape(matcher.group(0)));
				}
			}
		}
	}

	private int nextEntryKey() {
		nextKey--;
		return nextKey;
	}

	private void dispatchProperty(FolderEntry entry) {
		switch (lookupPropertyType(entry)) {
		case 12:
			current.putEntry(12,
					entry);
			break;
		case 13:
			// Each folder id starts a new folder node. The folder properties that follow attach to
			// the latest one and are dropped before the first.
			folder = new FolderNode(null, 6);
			current.putChild(nextEntryKey(), folder);
			folder.putEntry(13, entry);
			break;
		case 14:
			if (folder != null) {
				folder.putEntry(14, entry);
			}
			break;
		case 15:
		case 16:
		case 28:
			if (folder != null) {
				// Rules may repeat, so each gets its own key.
				folder.putEntry(nextEntryKey(), entry);
			}
			break;
		case 17:
			if (folder != null) {
				folder.putEntry(17, entry);
			}
			break;
		case 27:
			splitValues(entry);
			// fall through
		default:
			// Unknown names (-1) are kept too, under generated keys.
			current.putEntry(nextEntryKey(), entry);
		}
	}

	private boolean endSection(int type) {
		boolean f = true;
		// A mismatched END fails the section. Closing a message keeps it current so parse() can
		// return it as the root.
		if (current.getId() != type) {
			f = false;
		} else if (type != 1) {
			current = current.getParent();
		}
		return f;
	}

	private int lookupPropertyType(FolderEntry attr) {
		// 0 means no entry or no name, and -1 an unknown name.
		int type = 0;
		if (attr != null) {
			String name = attr.getName().toUpperCase();
			if (!TextUtils.isEmpty(name)) {
				type = PROPERTY_TYPES.containsKey(name) ? ((Integer) PROPERTY_TYPES
						.get(name)).intValue() : -1;
			}
		}
		return type;
	}

	private boolean parseMessageSection() throws IOException {
		boolean f = true;
		openNode(1);
		FolderEntry attr = null;
		FolderNode delivery = null;
		while ((attr = reader.nextProperty()) != null) {
			int type = lookupPropertyType(attr);
			switch (type) {
			case -1:
			case 0:
				break;
			case 1:
				int s = lookupSectionType(attr);
				if (s == 2) {
					f = parseCardSection();
				} else if (s == 3) {
					f = parseEnvelopeSection();
				} else {
					f = false;
				}
				break;
			case 2:
				return endSection(lookupSectionType(attr));
			case 24:
				// All delivery details share one child node per message, created on first use.
				if (delivery == null) {
					delivery = new FolderNode(current, 7);
					current.addChild(delivery);
				}
				splitValues(attr);
				delivery.putEntry(nextEntryKey(),
						attr);
				break;
			default:
				current.putEntry(type, attr);
			}
			if (!f) {
				break;
			}
		}
		// Only a matching END completes the message
		return false;
	}

	private int lookupSectionType(FolderEntry attr) {
		ArrayList values = attr.getLines();
		int type = -1;
		// Needs exactly one value naming a known section, in any case. Otherwise -1.
		if (values != null && values.size() == 1 && SECTION_TYPES.containsKey(((String) values
				.get(0)).toUpperCase())) {
			type = ((Integer) SECTION_TYPES.get(((String) values.get(0))
					.toUpperCase())).intValue();
		}
		return type;
	}

	private boolean parseCardSection() throws IOException {
		// Stays false unless a matching END:VCARD is read.
		boolean f = false;
		openNode(2);
		FolderEntry attr = null;
		while ((attr = reader.nextProperty()) != null) {
			int type = lookupPropertyType(attr);
			switch (type) {
			case -1:
			case 0:
				break;
			case 1:
				// A nested section inside a card is not accepted
				return f;
			case 2:
				f = endSection(lookupSectionType(attr));
				return f;
			default:
				if (type == 4 || type == 5) {
					splitValues(attr);
				}
				current.putEntry(type, attr);
			}
		}
		return f;
	}

	private boolean parseEnvelopeSection() throws IOException {
		boolean f = true;
		openNode(3);
		FolderEntry attr = null;
		while ((attr = reader.nextProperty()) != null) {
			int type = lookupPropertyType(attr);
			switch (type) {
			case -1:
			case 0:
				break;
			case 1:
				int s = lookupSectionType(attr);
				if (s == 2) {
					f = parseCardSection();
				} else if (s == 3) {
					f = parseEnvelopeSection();
				} else if (s == 4) {
					f = parseBodySection();
				} else {
					f = false;
				}
				break;
			case 2:
				return endSection(lookupSectionType(attr));
			default:
				current.putEntry(type, attr);
			}
			if (!f) {
				break;
			}
		}
		// Only a matching END completes the envelope
		return false;
	}

	private boolean parseBodySection() {
		openNode(4);
		boolean f;

		// No END property is read for a body. The node is closed as soon as the MIME parser
		// returns a message.
		MimeMessage mime = reader.readBody();
		if (mime == null) {
			f = false;
		} else {

			current.setItem(mime);
			current = current.getParent();
			f = true;
		}

		return f;
	}

	public FolderNode parse() throws IOException {
		FolderNode root = null;
		current = null;

		// A BEGIN:VMSG that ended the previous folder run is kept here and starts this call.
		if (peeked == null) {
			peeked = reader.nextProperty();
		}

		if (peeked != null) {
			int type = lookupPropertyType(peeked);

			if (type == 1
					&& lookupSectionType(peeked) == 1) {
				peeked = null;
				// Gives null unless a matching END:VMSG closes the message.
				if (parseMessageSection()) {
					root = current;
				}
			} else {
				// for folders
				current = new FolderNode(null, 5);
				// Folder properties are dispatched until a BEGIN:VMSG or the end of input.
				do {
					dispatchProperty(peeked);
					peeked = reader.nextProperty();
				} while (peeked != null
						&& (lookupPropertyType(peeked) != 1 || lookupSectionType(peeked) != 1));
				root = current;
			}
		} else {
			root = current;
		}

		return root;
	}

}
