// Stand-in: the Thread that kotlin.concurrent.thread { } creates, running a Function0.
package k;

import kotlin.jvm.functions.Function0;

public final class a_2 extends Thread {
    public final Function0<?> block;

    public a_2(Function0<?> block) {
        this.block = block;
    }

    @Override
    public void run() {
        block.invoke();
    }
}
