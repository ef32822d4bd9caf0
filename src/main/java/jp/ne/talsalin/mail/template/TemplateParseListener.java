/*
 * Acts as a mime4j ContentHandler that pushes parse results back into its owning TemplateFile.
 * Only two events do anything: field() records the template version and the decoded title from two
 * custom headers, and body() builds the owner's MimeMessage from the body stream. Every other
 * callback is intentionally empty.
 */
package jp.ne.talsalin.mail.template;

import mailstore.core.mime.store.MessageException;
import mailstore.core.mime.store.MimeMessage;

import java.io.IOException;
import java.io.InputStream;

import org.apache.james.mime4j.parser.ContentHandler;
import org.apache.james.mime4j.stream.BodyDescriptor;
import org.apache.james.mime4j.stream.Field;
import org.apache.james.mime4j.util.ContentUtil;

class TemplateParseListener implements ContentHandler {

    final TemplateFile owner;

    TemplateParseListener(TemplateFile owner) {
        this.owner = owner;
    }

    @Override
    public void startMessage() {
    }

    @Override
    public void startMultipart(BodyDescriptor bd) {
    }

    @Override
    public void preamble(InputStream is) {
    }

    @Override
    public void endMessage() {
    }

    @Override
    public void startBodyPart() {
    }

    @Override
    public void epilogue(InputStream is) {
    }

    @Override
    public void raw(InputStream is) {
    }

    @Override
    public void endBodyPart() {
    }

    @Override
    public void startHeader() {
    }

    @Override
    public void endMultipart() {
    }

    @Override
    public void endHeader() {
    }

    /**
     * Each call replaces owner.document, so the last body event wins. MessageException is checked
     * and is not declared by this method, so it is wrapped here and unwrapped again in
     * TemplateFile.parse.
     */
    @Override
    public void body(BodyDescriptor bd, InputStream is) throws IOException {
        try {
            owner.document = new MimeMessage(is);
        } catch (MessageException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void field(Field field) {
        String line = ContentUtil.decode(field.getRaw());
        // The limit of 2 keeps later colons in the value. For example, "HTMLMail-Template-Title:
        // a:b" splits into the name and " a:b". The name match ignores case.
        String[] parts = line.split(":", 2);
        if ("HTMLMail-Template-Version".equalsIgnoreCase(parts[0])) {
            owner.version = parts[1].trim();
        } else if ("HTMLMail-Template-Title".equalsIgnoreCase(parts[0])) {
            // The title value goes through decodeTitle, which reinterprets each char's low byte as
            // Shift_JIS.
            owner.title = owner.decodeTitle(parts[1].trim());
        }
    }
}
