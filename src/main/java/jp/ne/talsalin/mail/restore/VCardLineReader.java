/*
 * Splits an input stream into CRLF-terminated lines and turns each property line into a
 * FolderEntry holding its name, parameters and value. For supported properties, following lines
 * that do not look like a property are appended to the value, and the first line that does is held
 * in pendingLine for the next nextProperty call. readBody parses a MIME message from the same
 * wrapped stream with filtering switched on only for that parse.
 */
package jp.ne.talsalin.mail.restore;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.talsalin.mail.util.MimeMessageWriter;
import mailstore.core.mime.store.MimeMessage;

public class VCardLineReader {
	private BodyTerminatorStream reader;
	private String pendingLine;
	private Context context;
	/**
	 * Group 2 is the property name, group 3 the run of ;key=value parameters and group 5
	 * everything after the colon, so "TEL;TYPE=home:123" gives TEL, ";TYPE=home" and "123".
	 */
	private static final Pattern linePattern = Pattern.compile("^(\\s*([^;:\\s]+)\\s*((\\s*;\\s*[^;:\\s]+\\s*=\\s*[^;:\\s]+)*)\\s*:(.*))");
	private static final Pattern paramPattern = Pattern.compile(";\\s*([^;\\s]+)\\s*=\\s*([^;\\s]+)");

	public VCardLineReader(InputStream reader, Context c) {
		this.reader = new BodyTerminatorStream(reader);
		this.context = c;
	}

	private FolderEntry parseLine(String line) {
		FolderEntry entry = null;

		Matcher matcher = linePattern.matcher(line);

		if (matcher.find()) {
			entry = new FolderEntry(matcher.group(2));
			Matcher paramMatcher = paramPattern.matcher(matcher.group(3));
			while (paramMatcher.find()) {
				String name = paramMatcher.group(1), value = paramMatcher.group(2);
				entry.putAttribute(name, value);
			}
			entry.addLine(matcher.group(5));
		}

		return entry;
	}

	private String readFoldedValue(String line) throws IOException {
		StringBuilder value = new StringBuilder(line);
		String nextLine = null;
		while (true) {
			nextLine = readLine();
			// A blank line or end of stream ends the value, and that line is consumed rather than
			// kept as pending.
			if (TextUtils.isEmpty(nextLine)) {
				return value.toString();
			} else if (!linePattern.matcher(nextLine).find()) {
				value.append(nextLine);
			} else {
				// The next property line is kept for the following call
				this.pendingLine = nextLine;
				return value.toString();
			}
		}
	}

	private String readLine() throws IOException {
		if (reader == null) {
			return null;
		}
		String strLine = null;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			// Read till \r\n or EOF
			int c;
			while ((c = reader.read()) != -1) {
				// A '\r' not followed by '\n' is dropped and the next byte is kept, while '\r' at
				// end of stream also ends the line.
				if (c == '\r') {
					c = reader.read();
					if (c == '\n' || c == -1) {
						break;
					} else {
						output.write(c);
					}
				} else {
					output.write(c);
				}
			}

			strLine = output.toString();
		} finally {
			output.close();
		}

		return strLine;
	}

	private boolean isSupportedProperty(String line) {
		Matcher matcher = linePattern.matcher(line);
		if (matcher.find()) {
			String name = matcher.group(2).toUpperCase();
			return VCardParser.SUPPORTED_PROPERTIES.contains(name);
		}

		return false;
	}

	public FolderEntry nextProperty() throws IOException {
		FolderEntry attr = null;

		String strLine = null;
		if (!TextUtils.isEmpty(this.pendingLine)) {
			strLine = this.pendingLine;
			this.pendingLine = null;
		} else {
			strLine = readLine();
		}

		// End of stream and a blank line both read as empty, so either makes this return null, as
		// does a line the pattern rejects.
		if (!TextUtils.isEmpty(strLine)) {
			if (isSupportedProperty(strLine)) {
				attr = parseLine(readFoldedValue(strLine));
			} else {
				attr = parseLine(strLine);
			}
		}

		return attr;
	}

	public MimeMessage readBody() {
		this.reader.setFiltering(true);
		MimeMessage parsed = MimeMessageWriter.parseMimeStream(context, this.reader);
		this.reader.setFiltering(false);
		return parsed;
	}

}
