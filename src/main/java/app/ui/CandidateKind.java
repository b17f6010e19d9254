/*
 * A fixed set of five candidate categories, whose ordinals follow declaration order.
 */
package app.ui;

public enum CandidateKind {

  PINYIN,
  SYMBOLS,
  PUNCT,
  TOKEN,
  EMOJI
};
