// Stand-in: kotlin.jvm.internal.FunctionReferenceImpl, bound receiver as field b.
package q;

public class d_2 extends kotlin.jvm.internal.FunctionReferenceImpl {
    public final Object b;

    public d_2(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
        this.b = getBoundReceiver();
    }

    public d_2(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
        this.b = receiver;
    }
}
