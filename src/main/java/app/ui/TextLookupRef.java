package app.ui;

public final class TextLookupRef extends q.d_2 implements p.l_2 {
   public final int mode;

   public TextLookupRef(int arity, Object receiver, Class owner, String name, String signature, int flags, int mode) {
      super(arity, receiver, owner, name, signature, flags);
      this.mode = mode;
   }

   @Override
   public final Object b(Object arg) {
      int mode = this.mode;
      String text = (String)arg;
      // Every mode runs the same lookup on this.b as a CharTable; mode only tells instances apart.
      switch(mode) {
      case 0:
         q.f_2.f(text, "p0");
         return ((CharTable)this.b).lookup(text);
      case 1:
         q.f_2.f(text, "p0");
         return ((CharTable)this.b).lookup(text);
      default:
         q.f_2.f(text, "p0");
         return ((CharTable)this.b).lookup(text);
      }
   }

}
