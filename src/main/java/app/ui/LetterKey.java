package app.ui;

/**
 * Item holding a single char. Two keys are equal when their chars are equal.
 */
public final class LetterKey extends Item {
   public final char letter;

   public LetterKey(char letter) {
      this.letter = letter;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof LetterKey)) {
         return false;
      } else {
         LetterKey that = (LetterKey)other;
         if (this.letter != that.letter) {
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Character.hashCode returns the char's numeric value, so equal letters always hash alike.
    */
   public int hashCode() {
      return Character.hashCode(this.letter);
   }

   public String toString() {
      return "Letter(c=" + this.letter + ")";
   }
}
