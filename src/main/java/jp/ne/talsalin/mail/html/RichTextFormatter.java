/*
 * Applies character and paragraph styles (color, size, alignment, blink, marquee) and inserts rule
 * and image marker characters as spans on the editor's Editable, while keeping a 500-slot circular
 * undo/redo history of EditHistory entries. Most span changes go through addSpanRecorded or
 * removeSpanRecorded, which either push a new history entry or, with isBufferUpdate true, append
 * to the entry at historyIndex, so a multi-step change undoes as one step. The public text
 * callbacks (onTextChanged, onTextRemoved, recordEdit) carry pending styles onto typed text, drop
 * the styles of deleted text and record text edits; the muted flag makes them skip the changes
 * that undo and redo replay. Color spans and size spans are both TextAppearanceSpan and are told
 * apart by whether a text color is set.
 */
package jp.ne.talsalin.mail.html;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.CharacterStyle;
import android.text.style.TextAppearanceSpan;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;

import jp.ne.talsalin.mail.gif.GifDecoder;
import jp.ne.talsalin.mail.html.spans.AnimatedImageSpan;
import jp.ne.talsalin.mail.html.spans.BlinkSpan;
import jp.ne.talsalin.mail.html.spans.MarqueeSpan;
import jp.ne.talsalin.mail.html.spans.RefreshableImageSpan;
import jp.ne.talsalin.mail.html.spans.RuleSpan;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.ui.StyleChangeListener;

public class RichTextFormatter {
	
	/**
	 * Slot count of the circular history; once full, each new entry overwrites the oldest one.
	 */
	private static final int HISTORY_SIZE = 500;
	
	private EditHistory[] history;
	/**
	 * Slot of the oldest entry that can still be undone.
	 */
	private int historyBase;
	/**
	 * Slot of the last applied entry; undo replays this slot and moves back, redo moves forward
	 * first and then replays.
	 */
	private int historyIndex;
	/**
	 * Slot of the newest entry that redo may reach; pushHistory sets it to the new entry,
	 * discarding anything beyond it.
	 */
	private int historyTop;
	
	private boolean canUndo;
	private boolean canRedo;
	
	private StyleChangeListener listener;
	
	/**
	 * While true, recordEdit, onTextChanged and onTextRemoved do nothing, so the text changes
	 * caused by replaying history are not recorded or restyled again.
	 */
	private boolean muted;
	/**
	 * Set by removeSpansInRange after it opens an entry, so the next recordEdit fills that entry
	 * instead of pushing another.
	 */
	private boolean pendingEdit;
	
	private boolean colorPending;
	private boolean sizePending;
	/**
	 * Caret position where an empty-range color or size was chosen; shared by both pending styles,
	 * so a later choice at another position replaces it for both.
	 */
	private int markStart;	
	private int textSize;
	private int color;
	
	private RichTextEditor editor;

	/**
	 * Only spans that are detached or empty are removed; the line-start check of removeAlignment
	 * is skipped.
	 */
	@SuppressWarnings("unchecked")
	public void unsetAlignment( int start, int end ){
		removeAlignmentRange(start, end, false);
	}

	private Editable getEditable() {
		return editor.getText();
	}

	/**
	 * Removing applies to every BlinkSpan overlapping the range, and each removal pushes its own
	 * history entry.
	 */
	public void setBlink( int start, int end, boolean apply ){
		if( apply ){
			addSpanRecorded(new BlinkSpan(editor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, false);
		} else {
			BlinkSpan[] spans = getSpansInRange( start, end, BlinkSpan.class );
			for (BlinkSpan span : spans) {
				removeSpan(span);
			}			
		}
	}
	
	public void setColor( int start, int end, int color ){
		applyColor( start, end, color, false );
	}
	
	/**
	 * The history starts with historyIndex one slot before 0, so the first pushHistory lands in
	 * slot 0, which equals historyBase.
	 */
	public RichTextFormatter( RichTextEditor editor ){	
		this.editor = editor;
		history = new EditHistory[HISTORY_SIZE];
		
		historyBase = 0;
		historyIndex = HISTORY_SIZE - 1;
		historyTop = historyIndex;
		
		setCanUndo( false );
		setCanRedo( false );
		
		muted = false;
	}

	/**
	 * Returns false when nothing can be undone; otherwise replays the current entry backwards and
	 * steps historyIndex back one slot, wrapping from 0 to 499.
	 */
	public boolean undo() {
		boolean isIgnored = false;

		if( canUndo ){
			prepareReplay( history[ historyIndex ].getMode() );
			history[ historyIndex ].undo();

			// Checked before stepping back: once the base entry has been undone no older entry is
			// valid.
			if( historyIndex == historyBase ){
				setCanUndo( false );
			}

			historyIndex = decrease( historyIndex );

			setCanRedo( true );
			
			muted = false;
		} else {
			isIgnored = true;
		}

		return !isIgnored;
	}

	public void setSize( int start, int end, int size ){
		applySize( start, end, size, false );
	}

	/**
	 * The range is widened to whole lines, e.g. in "ab\ncd\nef" a caret at 4 gives 3..5. Note the
	 * flag as coded: true records a new history entry, false sets the span with no history.
	 */
	@SuppressWarnings("unchecked")
	public void setAlignment( int start, int end, Layout.Alignment alignment, boolean isBufferUpdate ){
		int s = Math.min( start, end );
		int e = Math.max( start, end );

		s = findLineStart( s );
		e = findLineEnd( e );

		if( isBufferUpdate ){
			addSpanRecorded( new AlignmentSpan.Standard( alignment ), s, e, Spanned.SPAN_INCLUSIVE_INCLUSIVE, false );
		} else {
			getEditable().setSpan( new AlignmentSpan.Standard( alignment ), s, e, Spanned.SPAN_INCLUSIVE_INCLUSIVE );
		}
	}

	/**
	 * A text edit either completes the entry opened by removeSpansInRange or becomes a new history
	 * entry.
	 */
	public void recordEdit( int start, CharSequence before, CharSequence after ){
		if( !muted ){
			if( pendingEdit ){
				history[ historyIndex ].setPendingText( start, before, after );

				pendingEdit = false;
			} else {
				EditHistory edit = pushHistory();

				if( edit != null ){
					edit.setTextEdit( start, before, after );
				}
			}
		}
	}
	
	/**
	 * A marker character is inserted first, and the span covers just that one character. The span
	 * joins the current history entry; if the file can't be opened or decoded, the marker stays
	 * without a span.
	 */
	public void insertImage( int start, Drawable drawable, String source, boolean isBufferUpdated ){
		if( insertText( start, "\u007f" ) ){
			FileInputStream fis = null;
			AnimatedImageSpan as = null;
			try{
				fis = new FileInputStream( source );

				GifDecoder dec = GifDecoder.open( fis );
				as = new AnimatedImageSpan( dec, editor, source, isBufferUpdated );
				
				addSpanRecorded( as, start, start + "\u007f".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, true );				
			}catch( IOException ex ){

			}finally{
				try {
					if( null != fis ) fis.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * With an attachment the span's source is the attachment's content id and the attachment keeps
	 * a reference to the span; without one a time-based cid is made up.
	 */
	public void insertMailImage( int start, GifDecoder dec, TextView view, Attachment attachment, boolean isEdited ){
		if( insertText( start, "\u007f" ) ){
			AnimatedImageSpan as = null;
			if( null != attachment ){
				as = new AnimatedImageSpan( dec, view, "cid:" + attachment.contentId, attachment, isEdited );
				attachment.addSpan( as );
			} else {
				as =  new AnimatedImageSpan( dec, view, "cid:" + System.currentTimeMillis(), isEdited );
			}
			addSpanRecorded( as, start, start + "\u007f".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, true );				
		}		
	}

	/**
	 * Same placement and history handling as insertMailImage, but with a RefreshableImageSpan over
	 * a Drawable.
	 */
	public void insertContentImage( int start, Drawable drawable, Attachment attachment, boolean isBufferUpdated ){
		if( insertText( start, "\u007f" ) ){
			RefreshableImageSpan riSpan  = null;
			if( null != attachment ){
				riSpan = new RefreshableImageSpan( editor, drawable, "cid:" + attachment.contentId, attachment, isBufferUpdated );
				attachment.addSpan( riSpan );
			} else {
				riSpan = new RefreshableImageSpan( editor, drawable, "cid:" + System.currentTimeMillis(), isBufferUpdated );
			}

			addSpanRecorded( riSpan, start, start + "\u007f".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, true );
		}		
	}

	/**
	 * Only the pointers are rewound; existing EditHistory objects stay in the array and
	 * pushHistory hands them out again.
	 */
	public void reset() {
		historyBase = 0;
		historyIndex = HISTORY_SIZE - 1;
		historyTop = historyIndex;
		
		setCanUndo( false );
		setCanRedo( false );
		
		muted = false;
		setColorPending( false );
		setSizePending( false );
	}

	@SuppressWarnings("unchecked")
	private void removeSpansInRange( int start, int end ){
		if( null != getEditable() ){
			TextAppearanceSpan[] spans = getSpansInRange( start, end, TextAppearanceSpan.class );

			boolean pending = false;
			for (TextAppearanceSpan span : spans) {
				if( getEditable().getSpanStart( span ) >= start && getEditable().getSpanEnd( span ) <= end ){
					if( !pending ){
						pushHistory();
						pendingEdit = true;
						pending = true;
					}

					removeSpanRecorded(span, true);
				}
			}
		}
	}
	
	
	public void setListener(StyleChangeListener listener) {
		this.listener = listener;
	}

	public void setSizePending(boolean pending) {
		sizePending = pending;
	}
	
	public void setColorPending(boolean pending) {
		colorPending = pending;		
	}
	
	/**
	 * Only pure insertions (nothing replaced) get a pending or inherited color and size.
	 */
	public void onTextChanged(int start, int lengthBefore, int lengthAfter, int defaultColor, int defaultSize ) {
		if( !muted ){
			if( lengthBefore == 0 ){
				updateColor( start, lengthAfter, defaultColor );
				updateSize( start, lengthAfter, defaultSize );
			}
		}
	}

	/**
	 * Only pure deletions drop the styles of the removed text.
	 */
	public void onTextRemoved(int start, int length, int after) {
		if( !muted ){
			if( after == 0 ){
				removeSpansInRange( start, start + length );
			}
		}
	}

	/**
	 * Returns false when nothing can be redone; otherwise advances historyIndex first, since it
	 * points at the last applied entry, then replays the next one.
	 */
	public boolean redo() {
		boolean isIgnored = false;

		if( canRedo ){
			historyIndex = increase( historyIndex );

			prepareReplay( history[ historyIndex ].getMode() );
			history[ historyIndex ].redo();

			if( historyIndex == historyTop ){
				setCanRedo( false );
			}

			setCanUndo( true );
			
			muted = false;
		} else {
			isIgnored = true;
		}

		return !isIgnored;
	}
	
	/**
	 * When several alignment spans overlap the line, the last one returned by getSpans wins; with
	 * none, ALIGN_NORMAL is returned.
	 */
	public Layout.Alignment getAlignment( int start ){
		int paragraphStart = findLineStart( start );
		int paragraphEnd = findLineEnd( start );
		
		// an empty line takes the alignment of a span that reaches its position
		if( 0 <= paragraphEnd - paragraphStart ){
			AlignmentSpan.Standard[] spans = getSpansInRange( paragraphStart, paragraphEnd, AlignmentSpan.Standard.class );
			if( null != spans && 0 < spans.length ){
				return spans[spans.length - 1].getAlignment();
			}
		}

		return Layout.Alignment.ALIGN_NORMAL;
	}	

	/**
	 * Apply pads the paragraphs with newlines and adds spans through insertMarqueeSpan; removal
	 * drops each overlapping MarqueeSpan as its own history entry.
	 */
	public void setMarquee(int start, int end, boolean apply, int mode) {
		if( apply ){
			insertMarqueeSpan( start, end, mode );
		} else {
			MarqueeSpan[] spans = getSpansInRange( start, end, MarqueeSpan.class );
			
			for (MarqueeSpan span : spans) {
				removeSpan(span);
			}
		}		
	}

	/**
	 * The rule marker goes on its own line: a newline is added before it unless the caret is at a
	 * line start, and after it unless a newline already follows.
	 */
	public void insertRule(int start, int color) {
		String bullet = padWithNewlines( start, "\u0081" );

		if( insertText( start, bullet ) ){
			// Skips a leading padding newline so the RuleSpan covers only the marker character.
			start = adjustForNewline( start, bullet );
			addSpanRecorded( new RuleSpan(editor, color), start, start + "\u0081".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, true );
		}
	}

	public void removeAlignment( int start, int end ){
		removeAlignmentRange(start, end, true);		
	}
	
	@SuppressWarnings("unchecked")
	private void removeAlignmentRange( int start, int end, boolean isBuffering ){
		AlignmentSpan.Standard[] spans = getEditable().getSpans( start, end, AlignmentSpan.Standard.class );

		if( null != spans && 0 < spans.length ){
			for(AlignmentSpan.Standard span : spans ){
				int spanStart = getEditable().getSpanStart( span );
				int spanEnd = getEditable().getSpanEnd( span );
				boolean invalid = ( -1 == spanStart || -1 == spanEnd || spanStart >= spanEnd  );

				if( isBuffering ){
					if( invalid || ( 0 < spanStart && '\n' != getEditable().charAt( spanStart - 1 ) ) ){
						removeSpanRecorded(span, true);
					}
				}else{
					if( invalid ){
						removeSpanRecorded(span, true);
					}
				}
			}
		}
	}
	
	/**
	 * Start and end may come in either order. Ranges outside 0..length are ignored without
	 * recording anything.
	 */
	public void addSpanRecorded( Object span, int start, int end, int flags, boolean isBufferUpdate ){
		int s = Math.min( start, end );
		int e = Math.max( start, end );
		Editable editable = getEditable();
		int length = editable.length();

		if( s >= 0 && e >= 0 && s <= length && e <= length ){
			// Setting a span that is already attached moves it to the new range, which splitSpan
			// uses to trim an existing span.
			editable.setSpan( span, s, e, flags );

			if( !isBufferUpdate ){
				EditHistory edit = pushHistory();
				if( null != edit ){
					edit.addSpanEdit( span, s, e, flags, true );
				}
			} else {
				history[ historyIndex ].addPendingSpan( span, s, e, flags, true );
			}

			// A span task is started only when a span listener is set and no task is running yet.
			if( null != editor.getSpanChangeListener() && !editor.isSpanTaskRunning() ){
				editor.createSpanTask().execute();
			}
		}
	}
	
	/**
	 * Returns the single color of the color spans over the range, defaultColor when there are
	 * none, or -1 when two differ. An empty range reads the character before the caret (or after
	 * it at 0): a caret at 5 reads 4..5.
	 */
	public int computeColor( int start, int end, int defaultColor ){
		if( start == end ){
			if( colorPending ){
				return color;
			} else {
				if( start == 0 ){
					end = 1;
				}else{
					start = start - 1;
				}
			}
		}

		TextAppearanceSpan[] spans = getSpansInRange( start, end, TextAppearanceSpan.class );
		int color = defaultColor;

		for( TextAppearanceSpan span : spans ){
			ColorStateList colorList = span.getTextColor();
			if( colorList != null ){
				// A span whose color equals defaultColor does not count as a chosen color, so a
				// later different color is taken instead of -1.
				if( color == defaultColor ){
					color = colorList.getDefaultColor();
				} else {
					if( color != colorList.getDefaultColor() ){
						color = -1;
						break;
					}
				}
			}
		}
		
		return color;
	}

	
	/**
	 * Works like computeColor but reads the spans with no text color, which are the size spans,
	 * and returns -1 when their sizes differ.
	 */
	public int computeSize( int start, int end, int defaultSize ){
		if( start == end ){
			if( sizePending ){
				return textSize;
			} else {
				if( start == 0 ){
					end = 1;
				}else{
					start = start - 1;
				}
			}
		}

		TextAppearanceSpan[] spans = getSpansInRange( start, end, TextAppearanceSpan.class );
		int size = defaultSize;

		for( TextAppearanceSpan span : spans ){
			if( span.getTextColor() == null ){
				if( size == defaultSize ){
					size = span.getTextSize();
				} else {
					if( size != span.getTextSize() ){
						size = -1;
						break;
					}
				}
			}
		}

		return size;
	}	
	
	/**
	 * Each styled paragraph must stand on its own lines, so newlines are inserted around it;
	 * ranges holding a rule or image span are left unstyled.
	 */
	private void insertMarqueeSpan( int start, int end, int mode ){
		// pad the paragraph with newlines where needed

		boolean closingNewline = false;
		int orgStart = Math.min( start, end );
		int orgEnd = Math.max( start, end );
		int fStart = orgStart;
		int fEnd = orgEnd;
		
		String select = getEditable().toString().substring( orgStart, orgEnd );
		
		if( !select.contains( "\n" ) ){
			if( isPlainRange( fStart, fEnd ) ){
				if( fEnd < getEditable().length() && '\n' != getEditable().charAt( fEnd ) || getEditable().length() == fEnd ){
					// The closing newline is inserted before the opening one so fEnd is still
					// correct here; the opening insert then shifts both ends by one.
					closingNewline = insertText( fEnd, "\n" );
					if( !closingNewline ){
						return; // => error
					}
				}

				if( 0 < fStart && '\n' != getEditable().charAt( fStart - 1 ) ){
					boolean openingNewline = insertText( fStart, "\n" );

					if( openingNewline ){
						fStart = fStart + 1;
						fEnd = fEnd + 1;
					} else {
						// Undoes the closing newline when the opening one fails, leaving the text
						// as it was.
						if( closingNewline ) getEditable().delete( fEnd, fEnd + 1 );
						return; // => error
					}
				}

				addSpan( new MarqueeSpan( editor, mode ), fStart, fEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
			}
		} else {
			String selects[] = select.split( "\n" );
			for(int i=0; i<selects.length; i++){
				String paragraph = selects[i];

				// Each paragraph is found again in the current text from fStart, which keeps
				// positions right after newlines were inserted.
				int pStart = getEditable().toString().indexOf( paragraph, fStart );
				int pEnd = pStart + paragraph.length();

				if( isPlainRange( pStart, pEnd ) ){
					if( i == 0 ){
						if( 0 < pStart && '\n' != getEditable().charAt( pStart - 1 ) ){
							boolean openingNewline = insertText( pStart, "\n" );

							if( openingNewline ){
								pStart = pStart + 1;
								pEnd = pEnd + 1;
							} else {
								return; // => error
							}
						}
					}

					if( i == selects.length - 1 ){
						if( pEnd < getEditable().length() && '\n' != getEditable().charAt( pEnd ) || getEditable().length() == pEnd ){
							closingNewline = insertText( pEnd, "\n" );
							if( !closingNewline ){
								return; // => error
							}
						}
					}

					MarqueeSpan bSpan = new MarqueeSpan( editor, mode );

					addSpan( bSpan, pStart, pStart + paragraph.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
				}

				fStart = pStart + paragraph.length();
			}
		}
	}	
	
	/**
	 * An empty range only stores the color at markStart for the next insertion there. Otherwise
	 * overlapping color spans are cut out of the range, and after the first cut every step joins
	 * the same history entry.
	 */
	private void applyColor( int start, int end, int color, boolean isBufferUpdate ){
		if( start == end ){
			setColorPending( true );

			markStart = start;
			this.color = color;
		}else{
			ColorStateList stateList = ColorStateList.valueOf( color );
			TextAppearanceSpan[] spans = getSpansInRange( start, end, TextAppearanceSpan.class );

			for (TextAppearanceSpan span : spans) {
				if( span.getTextColor() != null ){
					splitSpan( span, start, end, isBufferUpdate );
					isBufferUpdate = true;
				}
			}

			TextAppearanceSpan span = new TextAppearanceSpan( null, 0, 0, stateList, null ); // family, style, size, color, linkColor
			addSpanRecorded( span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, isBufferUpdate );
		}
	}

	/**
	 * The listener is told only on a change, with code 1 for undo availability.
	 */
	private void setCanUndo( boolean canUndo ){
		if( this.canUndo != canUndo ){
			this.canUndo = canUndo;

			if( null != listener ) listener.onStyleChanged( 1, canUndo );
		}
	}

	/**
	 * Same as setCanUndo, with code 2 for redo availability.
	 */
	private void setCanRedo( boolean canRedo ){
		if( this.canRedo != canRedo ){
			this.canRedo = canRedo;

			if( null != listener ) listener.onStyleChanged( 2, canRedo );
		}
	}

	// Clears pending styles and, unless mode is 2, ignores the text changes made while replaying history
	private void prepareReplay( int mode ){
		setColorPending( false );
		setSizePending( false );

		if( 2 != mode ){
			muted = true;
		}
	}

	/**
	 * Cuts the range start..end out of an existing span. For a span at 5..25 and range 10..20, the
	 * span is moved to 5..10 and a copy is added at 20..25; a span inside the range is removed,
	 * and a span only touching it is left alone.
	 */
	private void splitSpan( TextAppearanceSpan span, int start, int end, boolean isBufferUpdate ){
		int spanStart = Math.min( start, end );
		int spanEnd = Math.max( start, end );

		int splitStart = editor.getText().getSpanStart( span );
		int splitEnd = editor.getText().getSpanEnd( span );

		if( splitStart < spanStart ){
			if( splitEnd > spanEnd ){
				// Span leading split
				addSpanRecorded( span, splitStart, spanStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, isBufferUpdate );

				// Span trailing split
				addSpanRecorded( new TextAppearanceSpan( span.getFamily(), span.getTextStyle(), span.getTextSize(), span.getTextColor(), span.getLinkTextColor() ), spanEnd, splitEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, true );
			} else if( splitEnd > spanStart ) {
				// Span leading split
				addSpanRecorded( span, splitStart, spanStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, isBufferUpdate );
			}
		} else {
			if( splitEnd <= spanEnd ){
				// Span included split (remove it)
				removeSpanRecorded( span, isBufferUpdate );
			} else if( splitStart < spanEnd ){
				// Span trailing split
				addSpanRecorded( span, spanEnd, splitEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, isBufferUpdate );
			}
		}
	}

	private void removeSpan(Object span) {
		removeSpanRecorded(span, false );		
	}

	private void addSpan( Object span, int start, int end, int flags ){
		addSpanRecorded( span, start, end, flags, false );
	}	

	/**
	 * The span's range and flags are read before removal so the history entry can restore them.
	 */
	private void removeSpanRecorded( Object span, boolean isBufferUpdate ){
		int spanStart = getEditable().getSpanStart( span );
		int spanEnd = getEditable().getSpanEnd( span );
		int spanFlags = getEditable().getSpanFlags( span );

		if( !isBufferUpdate ){
			EditHistory edit = pushHistory();
			if( null != edit ){
				edit.addSpanEdit( span, spanStart, spanEnd, spanFlags, false );
			}
		} else {
			history[ historyIndex ].addPendingSpan( span, spanStart, spanEnd, spanFlags, false );
		}

		getEditable().removeSpan( span );
	}

	/**
	 * Steps a slot forward, wrapping 499 to 0.
	 */
	private int increase(int index) {
		if( ++index >= HISTORY_SIZE ) index = 0;
		return index;
	}	
	
	/**
	 * Steps a slot back, wrapping 0 to 499.
	 */
	private int decrease(int index) {
		if( --index < 0 ) index = HISTORY_SIZE - 1;
		return index;
	}	
	
	@SuppressWarnings("unchecked")
	private <T> T[] getSpansInRange(int start, int end, Class<T> type) {
		int spanStart = Math.min( start, end );
		int spanEnd = Math.max( start, end );

		return getEditable().getSpans( spanStart, spanEnd, type );
	}		
	
	/**
	 * Returns the index after the last newline before pos, or 0 when there is none.
	 */
	private int findLineStart( int pos ){
		int start = getEditable().subSequence( 0, pos ).toString().lastIndexOf( '\n' );

		if( -1 != start ) {
			return start + 1;
		}
		return 0;
	}

	/**
	 * Returns the index of the first newline at or after pos, or the text length when there is
	 * none.
	 */
	private int findLineEnd( int pos ){
		int end = getEditable().toString().indexOf( '\n', pos );

		if( -1 == end ){
			return getEditable().length();
		}
		return end;
	}	
	
	private int adjustForNewline( int start, String paddedText ){
		if( '\n' == paddedText.charAt( 0 ) ) {
			++start;
		}
		return start;
	}
	
	/**
	 * For "ab|cd" at 2 the result is "\n" + text + "\n"; at the start of an empty text only the
	 * trailing newline is added.
	 */
	private String padWithNewlines(int start, String text) {
		StringBuilder builder = new StringBuilder();

		if( start > 0 && getEditable().charAt( start - 1 ) != '\n' ){
			builder.append( "\n" );
		}

		builder.append( text );

		if( ( start < getEditable().length() && getEditable().charAt( start ) != '\n' ) || getEditable().length() == start ){
			builder.append( "\n" );
		}
		return builder.toString();
	}
	
	/**
	 * A pending color applies only when the insertion starts at markStart, and the pending state
	 * is cleared either way. Otherwise the inserted text takes the color of the character before
	 * it, or after it when inserted at 0.
	 */
	private void updateColor( int start, int length, int defaultColor ){
		if( colorPending ){
			if( start == markStart ){
				if( 0 < length ){
					applyColor( markStart, start + length, color, true );
				}
			}

			this.setColorPending( false );
		} else {
			int color;
			if( 0 == start ){
				color = computeColor( length, length + 1, defaultColor );
			} else {
				color = computeColor( start - 1, start, defaultColor );
			}

			if( defaultColor != color ){
				applyColor( start, start + length, color, true );
			}			
		}
	}
	
	/**
	 * Same rules as updateColor, applied to text size.
	 */
	private void updateSize( int start, int length, int defaultSize ){
		if( sizePending ){
			if( start == markStart ){
				if( 0 < length ){
					applySize( markStart, start + length, textSize, true );
				}
			}

			this.setSizePending( false );
		} else {
			int size;
			if( 0 == start ){
				size = computeSize( length, length + 1, defaultSize );
			} else {
				size = computeSize( start - 1, start, defaultSize );
			}

			if( defaultSize != size ){
				applySize( start, start + length, size, true );
			}			
		}
	}	
	
	@SuppressWarnings("unchecked")
	private boolean isPlainRange( int start, int end ){
		RuleSpan[] spans = getSpansInRange( start, end, RuleSpan.class );

		if( null == spans || 0 >= spans.length ){
			RefreshableImageSpan[] ris = getSpansInRange( start, end, RefreshableImageSpan.class );

			if( null == ris || 0 >= ris.length ){
				AnimatedImageSpan[] ais = getSpansInRange( start, end, AnimatedImageSpan.class );

				return null == ais || 0 >= ais.length;
			}
		}
		return false;
	}	
	
	@SuppressWarnings("unchecked")
	private void applySize( int start, int end, int size, boolean isBufferUpdate ){
		if( start == end ){
			setSizePending( true );

			markStart = start;
			textSize = size;
		}else{
			TextAppearanceSpan[] spans = getSpansInRange( start, end, TextAppearanceSpan.class );

			for (TextAppearanceSpan span : spans) {
				if( span.getTextColor() == null ){
					splitSpan( span, start, end, isBufferUpdate );
					isBufferUpdate = true;
				}
			}

			TextAppearanceSpan span = new TextAppearanceSpan( null, Typeface.NORMAL, size, null, null ); // family, style, size, color, linkColor
			addSpanRecorded( span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, isBufferUpdate );
		}
	}	
	
	/**
	 * Returns whether the text grew by exactly the inserted length; an input filter on the
	 * Editable may change or reject the insert.
	 */
	private boolean insertText( int start, String text ){
		int len = getEditable().length();

		getEditable().insert( start, text );

		boolean isInserted = len + text.length() == getEditable().length();
		return isInserted;
	}
	
	/**
	 * Advances to the next slot, creating an EditHistory there if needed, and drops any redo
	 * entries.
	 */
	private EditHistory pushHistory() {
		// Overwrite the oldest item by circulating the buffer
		// And increase index
		historyIndex = increase( historyIndex );
		historyTop = historyIndex;

		if( null == history[ historyIndex ] ){
			history[ historyIndex ] = new EditHistory( editor );
		}
		
		if( canUndo ){
			// When the buffer has wrapped onto the oldest entry, the base moves forward. After 500
			// entries, the next push lands on slot 0 and the base becomes 1. When nothing can be
			// undone, the slot reused is free, so the base stays.
			if( historyIndex == historyBase ){
				historyBase = increase( historyBase );
			}
		}

		setCanUndo( true );
		setCanRedo( false );
		
		muted = false;

		return history[ historyIndex ];
	}	
	
	/**
	 * Undoes the newest applied entry and discards it for good: the slot is cleared and the redo
	 * range ends at the new index.
	 */
	public void dropLatest() {
		synchronized( history ){

			if( canUndo ){
				prepareReplay( history[ historyIndex ].getMode() );
				history[ historyIndex ].undo();

				if( historyIndex == historyBase ){
					setCanUndo( false );
				}

				history[ historyIndex ] = null;
				historyIndex = decrease( historyIndex );
				historyTop = historyIndex;

				setCanRedo( false );
				
				muted = false;
			}

		}
	}
	
	/**
	 * Returns the text with the rule and image marker characters removed, and empties the
	 * Editable.
	 */
	public String takeText() {
		Editable e = getEditable();
		String text = e.toString().replaceAll( "\u0081", "" ).replaceAll( "\u007f", "" );
		
		e.clear();
		return text;
	}
}
