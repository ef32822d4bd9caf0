// Stand-in for the bundled mime4j BodyDescriptor, holding mime4j-core's.
package b.a.b.a;

import org.apache.james.mime4j.stream.BodyDescriptor;

public class a_2 {
    final BodyDescriptor descriptor;

    a_2(BodyDescriptor descriptor) {
        this.descriptor = descriptor;
    }
}
