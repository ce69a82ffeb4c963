// Stand-in for emoji2's font-request EmojiCompat config.
package androidx.emoji2.text;

public class FontRequestEmojiCompatConfig {
    public FontRequestMetadataLoader metadataLoader;
}
