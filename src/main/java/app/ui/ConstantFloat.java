package app.ui;

public final class ConstantFloat extends q.g_2 implements p.l_2 {

    public final float value;

    public ConstantFloat(float value) {
        this.value = value;
    }

    @Override
    public final Object b(Object obj) {
        ((Number) obj).floatValue();
        return Float.valueOf(value);
    }
}
