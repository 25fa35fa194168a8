// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

// A one-line text field. The cursor and the highlight end delimit the selection.
public class EditBox extends AbstractWidget {
    private static final int TEXT_INSET = 4;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange();
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    // Replaces the text, puts the cursor at its end and always tells the responder.
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        highlightPos = cursorPos;
        onValueChange();
    }

    public void setCursorPosition(int position) {
        cursorPos = Math.max(0, Math.min(value.length(), position));
    }

    public void setHighlightPos(int position) {
        highlightPos = Math.max(0, Math.min(value.length(), position));
    }

    public boolean isVisible() {
        return visible;
    }

    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        // Inserted text is not filtered here, whereas the game's edit box first strips characters
        // it does not allow.
        String inserted = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        value = value.substring(0, start) + inserted + value.substring(end);
        cursorPos = start + inserted.length();
        highlightPos = cursorPos;
        onValueChange();
    }

    // Deletes the selection, or count characters from the cursor (negative: before it).
    public void deleteChars(int count) {
        if (cursorPos != highlightPos) {
            insertText("");
            return;
        }
        int other = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(cursorPos, other);
        int end = Math.max(cursorPos, other);
        if (start == end) {
            return;
        }
        value = value.substring(0, start) + value.substring(end);
        cursorPos = start;
        highlightPos = start;
        onValueChange();
    }

    private void moveCursorTo(int position, boolean extendSelection) {
        setCursorPosition(position);
        if (!extendSelection) {
            highlightPos = cursorPos;
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!visible || !isFocused()) {
            return false;
        }
        boolean shift = event.hasShiftDown();
        // Only select-all, deleting and cursor moves are handled; the Ctrl shortcuts for copy,
        // cut, paste and word-wise moves, which the game's edit box supports, return false here.
        switch (event.key()) {
            case 65 -> {
                if (!event.hasControlDown()) {
                    return false;
                }
                cursorPos = value.length();
                highlightPos = 0;
            }
            // Deleting works even when the box is inactive, though typing checks active, whereas
            // the game's edit box blocks both when it is not editable.
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 262 -> moveCursorTo(cursorPos + 1, shift);
            case 263 -> moveCursorTo(cursorPos - 1, shift);
            case 268 -> moveCursorTo(0, shift);
            case 269 -> moveCursorTo(value.length(), shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        int c = event.codepoint();
        if (!visible || !isFocused() || c < 32 || c == 127 || c == 167) {
            return false;
        }
        if (active) {
            insertText(Character.toString(c));
        }
        return true;
    }

    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) {
        // The position assumes every glyph is as wide as a space and that the text never scrolls,
        // while the game measures the real glyphs starting from the first visible one.
        int position = (int) Math.round((event.x() - getX() - TEXT_INSET) / font.width(" "));
        moveCursorTo(position, event.hasShiftDown());
    }

    @Override
    public String describe() {
        String text = "widget EditBox " + GuiGraphicsExtractor.quote(value) + " " + getX() + "," + getY() + " " + width + "x" + height
                + (visible ? " visible" : " hidden") + (active ? " active" : " inactive")
                + (isFocused() ? " focused" : "") + " cursor " + cursorPos;
        if (highlightPos != cursorPos) {
            text += " selection " + Math.min(cursorPos, highlightPos) + ".." + Math.max(cursorPos, highlightPos);
        }
        return value.isEmpty() && hint != null ? text + " hint " + GuiGraphicsExtractor.quote(hint.getString()) : text;
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }
}
