// Stand-in for the native call-recording library's bundle keys and call types.
package net.callrec.app;

public class ProcessingBase {

    public static class IntentKey {
        public static final IntentKey a = new IntentKey();

        /** Output file path. */
        public String a() {
            return "path";
        }

        /** Maximum recording time. */
        public String c() {
            return "max_time";
        }

        /** Phone number. */
        public String d() {
            return "phone_number";
        }

        /** Call type, one of TypeCall. */
        public String e() {
            return "type_call";
        }
    }

    public static class TypeCall {
        public static final TypeCall a = new TypeCall();

        /** Incoming call. */
        public int a() {
            return 1;
        }

        /** Outgoing call. */
        public int b() {
            return 2;
        }
    }
}
