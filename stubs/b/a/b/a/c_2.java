// Stand-in for the bundled mime4j ContentHandler (the template parser's callbacks; field lines arrive raw).
package b.a.b.a;

import java.io.IOException;
import java.io.InputStream;

public interface c_2 {
    void a();                 // startMessage

    void b();                 // endMessage

    void c();                 // startBodyPart

    void d();                 // endBodyPart

    void e();                 // startHeader

    void a(String field);     // field: the raw header line, one char per byte

    void f();                 // endHeader

    void a(InputStream is);   // preamble

    void b(InputStream is);   // epilogue

    void a(a_2 bd);           // startMultipart

    void g();                 // endMultipart

    void a(a_2 bd, InputStream is) throws IOException; // body

    void c(InputStream is);   // raw
}
