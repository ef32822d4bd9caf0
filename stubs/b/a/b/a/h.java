// Stand-in for the bundled mime4j MimeStreamParser, over mime4j-core's MimeStreamParser.
package b.a.b.a;

import java.io.IOException;
import java.io.InputStream;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.parser.ContentHandler;
import org.apache.james.mime4j.parser.MimeStreamParser;
import org.apache.james.mime4j.stream.BodyDescriptor;
import org.apache.james.mime4j.stream.Field;
import org.apache.james.mime4j.stream.MimeConfig;
import org.apache.james.mime4j.util.ContentUtil;

public class h {
    private final MimeStreamParser parser = new MimeStreamParser(MimeConfig.PERMISSIVE);

    public void a(final c_2 handler) {
        parser.setContentHandler(new ContentHandler() {
            public void startMessage() { handler.a(); }
            public void endMessage() { handler.b(); }
            public void startBodyPart() { handler.c(); }
            public void endBodyPart() { handler.d(); }
            public void startHeader() { handler.e(); }
            public void field(Field field) { handler.a(ContentUtil.decode(field.getRaw())); }
            public void endHeader() { handler.f(); }
            public void preamble(InputStream is) { handler.a(is); }
            public void epilogue(InputStream is) { handler.b(is); }
            public void startMultipart(BodyDescriptor bd) { handler.a(new a_2(bd)); }
            public void endMultipart() { handler.g(); }
            public void body(BodyDescriptor bd, InputStream is) throws IOException { handler.a(new a_2(bd), is); }
            public void raw(InputStream is) { handler.c(is); }
        });
    }

    public void a(InputStream in) throws IOException {
        try {
            parser.parse(in);
        } catch (MimeException e) {
            throw new IOException(e);
        }
    }
}
