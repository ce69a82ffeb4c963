// Stand-in for emoji2's font-request EmojiCompat config.
package androidx.emoji2.text;

public class q_2 {
    public p_2 a;
}
