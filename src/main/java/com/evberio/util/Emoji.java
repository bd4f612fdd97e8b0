/*
 * Replaces :name: tokens in text with inline drawable images. A static initializer maps names to
 * drawable ids by reflecting over R.drawable fields prefixed emoji_. It then adds aliases for
 * names containing + or -, which Java field names cannot hold. emojify scans the text with a regex
 * and puts an ImageSpan over each known token. The default image size is 1.25 times the theme text
 * size, which is looked up once and cached.
 */
package com.evberio.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;

import com.evberio.Basecamp;
import com.evberio.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Emoji {
	private static Map<String, Integer> EMOJI = new HashMap<String, Integer>();
	private static Pattern EMOJI_PATTERN = Pattern.compile(":([0-9A-Za-z\\-_\\+]+):");
	private static Integer textSize;

	static {
		for (Field field : R.drawable.class.getFields()) {
			if (field.getName().startsWith("emoji_")) {
				try {
					// substring(6) removes the six-character "emoji_" prefix, so a field
					// emoji_smile is stored under smile.
					EMOJI.put(field.getName().substring(6), field.getInt(null));
				} catch (IllegalAccessException e) {
					Basecamp.logException("Failed to add emoji", e);
				}
			}
		}

		EMOJI.put("+1", R.drawable.emoji_plus_1);
		EMOJI.put("-1", R.drawable.emoji_minus_1);
		EMOJI.put("non-potable_water", R.drawable.emoji_non_potable_water);
		EMOJI.put("e-mail", R.drawable.emoji_email);
	}

	public static Spannable emojify(String text, Context context) {
		// A 16 px theme text size gives 20 px images; the cast truncates any fraction.
		return emojify(text, context, (int) (textSize(context) * 1.25));
	}

	public static Spannable emojify(String text, Context context, int textSize) {
		SpannableStringBuilder displayText = new SpannableStringBuilder(text);

		Matcher matcher = EMOJI_PATTERN.matcher(text);
		while (matcher.find()) {
			String emoji = matcher.group(1);
			// Names with no drawable are left as plain text.
			if (EMOJI.get(emoji) != null) {
				Drawable emojiImage = context.getResources().getDrawable(EMOJI.get(emoji));
				emojiImage.setBounds(0, 0, textSize, textSize);
				// The span covers the whole token, colons included, so the image shows in place of
				// it while the underlying characters stay in the builder.
				displayText.setSpan(new ImageSpan(emojiImage, DynamicDrawableSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		return displayText;
	}

	private static int textSize(Context context) {
		// Once cached in the static field, the size ignores the theme of any later context.
		if (textSize == null) {
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = context.getTheme();
			theme.resolveAttribute(android.R.attr.textAppearance, typedValue, true);
			int[] textSizeAttr = new int[]{android.R.attr.textSize};
			TypedArray a = context.obtainStyledAttributes(typedValue.data, textSizeAttr);
			// -1 is the default when the resolved appearance has no text size.
			textSize = a.getDimensionPixelSize(0, -1);
			a.recycle();
		}
		return textSize;
	}
}
