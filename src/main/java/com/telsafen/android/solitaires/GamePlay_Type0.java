/*
 * Turns pen gestures into card moves for a drag-and-drop solitaire layout and also drives the
 * automatic collect and the move hints. PenDownAction creates a DragData, which installs itself in
 * the shared mDraw overlay. Each PenDrag calls setDragPos to choose the source and target pair
 * with the largest overlap and to mark the cards that would move. PenUp then treats a short, still
 * touch as a tap (quick move, pack opening or pile dialog), or performs the chosen move through
 * VariantAction. Block moves the rules forbid are replayed card by card, through free piles by
 * ComplexMovementAction or directly by SequentiallyMovementAction. findNextAvailable walks a
 * CurrentAvailableMoves cursor over every pile to draw hint arrows.
 */
package com.telsafen.android.solitaires;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.Toast;

import java.util.Vector;

class GamePlay_Type0 extends GamePlay {
	
	/**
	 * Set by PenDownAction and cleared by PenUp, by ShowAllDelay when it opens the pile dialog,
	 * and on OutOfMemoryError. While it is null, PenDrag and PenUp ignore the gesture and return
	 * false.
	 */
	private DragData mDrag;
	
	GamePlay_Type0(GameActivity activity, View view, DataSource data_source) {
		super(activity, view, data_source);
	}
	
	@Override
	boolean isPenDownPile(Pile pile) {
		return pile.getRemoveVariantCount() > 0;
	}
	
	@Override
	boolean isPenDownPackOpen() {
		return false;
	}
	
	
	@Override
	void PenDownAction(int x, int y, Vector<Pile> piles) {
		
		// The DragData constructor stores itself in mDraw, so the dragged card is drawn as an
		// overlay from this point on.
		playTakeSound();
        mDrag = new DragData(piles, x, y);
        
		// In tap mode, after 1.5 seconds ShowAllDelay opens the pile dialog if this same drag is
		// still active and the pen has barely moved.
		if (isMoveByTapping())
			mActivity.mView.postDelayed(new ShowAllDelay(mDrag), 1500);
		
        // Running setDragPos at once lets the pen-down point already select a source and target.
        // If memory runs out, the drag is dropped and the error is shown as a toast.
        try {
			setDragPos(x, y);
		} catch (OutOfMemoryError e) {
			mDrag = null;
	        Toast.makeText(mActivity, e.toString(), Toast.LENGTH_LONG).show();
		}		
	}
	
	/**
	 * Finds the expandable pile nearest the drag start. The distance is the larger of the
	 * horizontal and vertical gaps outside the pile's card bounds, and it is zero inside them.
	 * Example: pen (10,50), bounds left 30, top 0, bottom 100 gives 20. On a tie the earlier pile
	 * is kept, because the comparison is strict. Returns false when no pile in dragData.piles is
	 * expandable.
	 */
	private boolean expandPile(DragData dragData) {
		Pile expandPile = null;
		int min_distance = Integer.MAX_VALUE;
		int pen_x = dragData.xStart, pen_y = dragData.yStart;
        for (Pile pile : dragData.piles) {
            if (pile.isExpandable()) {
            	int distance = 0;
            	// Horizontal gap; it stays 0 while the pen is between left and right.
            	if (pen_x < pile.mCardBounds.left)
            		distance = pile.mCardBounds.left - pen_x;
            	else if (pen_x > pile.mCardBounds.right)
            			distance = pen_x - pile.mCardBounds.right;
            	
            	// The vertical gap is combined by max, so a diagonal offset counts as its larger
            	// component.
            	if (pen_y < pile.mCardBounds.top)
            		distance = Math.max(distance, pile.mCardBounds.top - pen_y);
            	else if (pen_y > pile.mCardBounds.bottom)
            		distance = Math.max(distance, pen_y - pile.mCardBounds.bottom);
            		
        		if (expandPile == null || distance < min_distance) {
        			expandPile = pile;
        			min_distance = distance;
        		}
            }
        }
        
        // The drag rectangle is queued and redrawn before the dialog opens, so the dragged card
        // image is erased first.
        if (expandPile != null) {
			addRedrawRect(dragData.rect);
			CorrectAndRedrawIfNeed();
			ShowPileDialog.show(mActivity, expandPile);
			return true;
		}
		return false;
	}
	
	/**
	 * Recomputes the drag after every pen movement. It keeps mDrag's source, target, first card
	 * index (number), card count and dragged image consistent with the best overlap, and it queues
	 * every screen area that changes.
	 */
	private void setDragPos(int x, int y) {
		
		// With no candidate source piles there is nothing to drag, so even the image is not moved.
		if (mDrag.piles.size() == 0)
			return;
		
		// Both the old and the new card rectangles are queued, so the previous image is erased and
		// the new one is painted.
		addRedrawRect(mDrag.rect);
		mDrag.setPos(x, y);
		addRedrawRect(mDrag.rect);
		
		Pile sourcePile = null;
		Pile targetPile = null;
		int number = 0;
		int max_overlapping = 0;
		// Every pile is tried as a target against every candidate source. Because the comparison
		// is strict, the first pair reaching the largest overlap wins.
		for (Pile dst_pile : mPiles) {
			int overlapping = dst_pile.getOverlapping(mDrag.card);
			if (overlapping > 0) {
				for (Pile src_pile : mDrag.piles) {
					if (dst_pile != src_pile) {
						// n is the index in the source of the first card that would be added; a
						// negative value means no direct add.
						int n = dst_pile.getAddVariant(src_pile);
						int remove_type = src_pile.mOwner.mRemoveType;
						// Fallback for piles that remove the last card only or one-or-series: the
						// smallest k from 2 up for which a complex add of the top k cards is
						// allowed sets n to that run's start. Example: size 7, first accepted k =
						// 3 gives n = 4.
						if (n < 0 && (remove_type == Pile.REMOVE_LAST_ONLY || remove_type == Pile.REMOVE_ONE_OR_SERIES)) {
							for (int k = 2; k <= src_pile.size(); k++)
								if (dst_pile.isEnableComplexAdd(src_pile, k)) {
									n = src_pile.size() - k;
									break;								
								}
						}
						
						if (n >= 0 && overlapping > max_overlapping) {
							sourcePile = src_pile;
							targetPile = dst_pile;
							number = n;
							max_overlapping = overlapping;
						}						
					}
				}
			}
		}
		
		// No valid pair: earlier marks are cleared, earlier source and target areas are redrawn,
		// and the image reverts to the value -1, suit -1 card used at pen-down.
		if (targetPile == null || sourcePile == null) {
			if (mDrag.sourcePile != null) {
				mDrag.sourcePile.unmarkAll();
				addRedrawRect(mDrag.sourcePile.mCardBounds);
				mDrag.sourcePile = null;
				mDrag.count = mDrag.number = 0;
			}
			
			if (mDrag.targetPile != null) {
				addRedrawRect(mDrag.targetPile.mCardBounds);
				mDrag.targetPile = null;
				mDrag.count = mDrag.number = 0;
			}
			
			// The image is rebuilt only if it currently shows a real card, which avoids an
			// allocation on every pen move.
			if (mDrag.card.mValue != -1 || mDrag.card.mSuit != -1) {
				mDrag.card = new Card(-1, -1, mCardData);
				mDrag.card.mNextOffset = Card.NEXT_DRAG;
				mDrag.card.mOpen = true;
				mDrag.setPos(mDrag.x, mDrag.y);				
			}
			
			CorrectAndRedrawIfNeed();
			return;
		}
		
		// When the pair is unchanged the marks are already right, so only the image position
		// needed updating.
		if (mDrag.sourcePile != sourcePile || mDrag.targetPile != targetPile) {
			boolean redrawSourcePile = true;
			
			// Example: a size-7 source with number 4 moves 3 cards. A REMOVE_ANY_ONE source always
			// moves one card.
			int count = (sourcePile.mOwner.mRemoveType == Pile.REMOVE_ANY_ONE) ? 1 : sourcePile.size() - number;
						
			// The same source with the same number and count keeps its marks and skips the redraw.
			// A new source has its area redrawn; a changed range is only unmarked, then marked
			// again below.
			if (mDrag.sourcePile != null) {
				if (mDrag.sourcePile != sourcePile) {
					mDrag.sourcePile.unmarkAll();
					addRedrawRect(mDrag.sourcePile.mCardBounds);
				} else if (mDrag.number != number || mDrag.count != count) {
					mDrag.sourcePile.unmarkAll();
				} else {
					redrawSourcePile = false;
				}
			}
			
			if (redrawSourcePile) {
				mDrag.sourcePile = sourcePile;
				mDrag.number = number;
				mDrag.count = count;
				
				Card card = sourcePile.getCard(number);			
				// The dragged image is replaced only when the card face differs, and it is
				// repositioned at the current clamped pen point.
				if (card.mValue != mDrag.card.mValue || card.mSuit != mDrag.card.mSuit) {
					mDrag.card = new Card(card);
					mDrag.card.mNextOffset = Card.NEXT_DRAG;
					mDrag.card.mOpen = true;
					mDrag.setPos(mDrag.x, mDrag.y);
				}
				
				// Marks count cards from the start index upward through next links; the null check
				// stops at the end of the pile.
				for (int i = 0; i < count; i++) {
					if (card != null) {
						card.mMark = true;
						card = card.next;
					} 
				}
				
				addRedrawRect(mDrag.sourcePile.mCardBounds);			
			}
			
			// Both the old and the new target areas are redrawn so that the target highlight
			// moves.
			if (mDrag.targetPile != targetPile) {
				if (mDrag.targetPile != null)
					addRedrawRect(mDrag.targetPile.mCardBounds);	
				mDrag.targetPile = targetPile;
				addRedrawRect(mDrag.targetPile.mCardBounds);
			}
		}
		// Flushes the rectangles queued above.
		CorrectAndRedrawIfNeed();
	}
	 
	 @Override
	 boolean PenDrag(int x, int y) {
		 // Returns false once the drag has been dropped, for example by ShowAllDelay.
		 if (mDrag != null) {
			setDragPos(x, y);
			return true;
		 }

		 return false;
	}	 
	 
	 @Override
	 boolean PenUp(int x, int y) {
		if (mDrag == null) 
			return false;
		
		// The drag is detached and mDraw cleared before anything else, so no later redraw paints
		// the dragged card.
		DragData drag = mDrag;
		mDrag = null;
		mDraw = null;
		addRedrawRect(drag.rect);
		if (drag.sourcePile != null)
			addRedrawRect(drag.sourcePile.mCardBounds);
		if (drag.targetPile != null)
			addRedrawRect(drag.targetPile.mCardBounds);

		// A tap is a release within 700 ms of pen-down whose largest axis distance from the start
		// stayed within half the touch area.
		if (System.currentTimeMillis() < mPenDownTime + 700 && drag.maxDrag <= mTouchArrea / 2) {				
			// A tap scans only the first pile whose bounds hold the point, from its top card down
			// through prev links, and picks the uppermost card containing the point.
			if (isMoveByTapping()) {
				Pile tapPile = null;
				int cardNumber = 0;
        		for (Pile pile : drag.piles) {
            		if (pile.mCardBounds.contains(x, y)) {
            			Card card = pile.lastElement();
            			int n = pile.size() - 1;
            			while (n >= 0 && card != null) {
            				if (card.isBelong(x, y)) {
            					tapPile = pile;
            					cardNumber = n;
            					break;
            				}
            				card = card.prev;
            				n--;
            			}
            			break;
            		}
        		}
        
        		if (tapPile != null) {
        			if (quickMove(tapPile, cardNumber))
        				return true;        			
        		}
        
        		// If the quick move fails, a tap on the pack opens new cards instead.
        		if (mPack.isAvailable() && mPack.isAround(x, y)) {
        			ResetSelection();
        			new Game.PackOpenCardsAction(new ResumeMoveAction(true), mMoves).run();
        			return true;
        		}
			} else {
        		// Without tap mode, a tap tries the pack first and then the expansion dialog.
        		if (mPack.isAvailable() && mPack.isAround(x, y)) {
        			ResetSelection();
        			new Game.PackOpenCardsAction(new ResumeMoveAction(true), mMoves).run();
        			return true;
        		}
        
        		if (expandPile(drag))
					return true;				
			}
		}

		// A completed drag: marks are removed before the move is made or the chooser is shown.
		if (drag.sourcePile != null && drag.targetPile != null) {
			for (Card card : drag.sourcePile) {
				card.mMark = false;
			}
			
			// Several variants let the player choose in a dialog; a single one runs directly. A
			// null result falls through to the pack check and the drop sound.
			final Vector<MoveVariant> variants = drag.targetPile.getAllAddVariants(drag.sourcePile);
			if (variants != null) {
				if (variants.size() > 1) {
					CorrectAndRedrawIfNeed();
					MoveVariantChooser.show((PlayActivity)mActivity, drag.sourcePile, drag.targetPile, variants);
				} else {
					VariantAction(drag.sourcePile, drag.targetPile, variants.get(0));
				}
				return true;
			}
		}
		
		// A drag opens the pack only if it both started and ended around the pack.
		if (mPack.isAvailable() && mPack.isAround(x, y) && mPack.isAround(drag.xStart, drag.yStart)) {
			ResetSelection();
			new Game.PackOpenCardsAction(new ResumeMoveAction(true), mMoves).run();
			return true;			
		}
		
		// No move happened: redraw and play the drop sound. The event is still consumed.
		CorrectAndRedrawIfNeed();
		playDropSound();
		return true;
	}
	
	/**
	 * Dispatches on the variant type: a direct move of one card or a block, a move routed through
	 * free piles, or a card-by-card move.
	 */
	void VariantAction(Pile fromPile, Pile toPile, MoveVariant variant) {
		switch (variant.Type) {
		case ONE : {
			// The resume flag is true unless the source pile belongs to a foundation group.
			ResumeMoveAction resume_action = new ResumeMoveAction(!fromPile.mOwner.mFoundation);
			if (variant.Count == 1)
				MoveCardAndSave(fromPile, variant.Number, toPile, true, resume_action);
			else
				MoveCardsAndSave(fromPile, toPile, variant.Count, true, resume_action);
		} break;
		case COMPLEX :
			ComplexMovement(fromPile, toPile, variant.Count);
			break;
		case SEQUENTIALLY :
			new SequentiallyMovementAction(fromPile, toPile, variant.Count).run();
			break;
		default:
			break;
		}		
	}

	/**
	 * Moves mCount top cards one at a time. run animates one card and passes itself as the
	 * follow-up action, so it is called again after each step. fastRun finishes the rest
	 * instantly, and mNumber counts the cards already moved by either path.
	 */
	private class SequentiallyMovementAction implements GameAction {
		private final Pile mFromPile, mToPile;
		private final int mCount;
		private int mNumber;
		
		SequentiallyMovementAction(Pile fromPile, Pile toPile, int count) {
			mFromPile = fromPile;
			mToPile = toPile;
			mCount = count;
			mNumber = 0;
		}

		@Override
		public void fastRun() {
			// mNumber is 0 only before the first card, so a fastRun that takes over mid-way keeps
			// the move number already opened.
			if (mNumber == 0) {
				ResetSelection();
				mMoves.IncreaseMoveNumber();
			}
			// Stops early if the source runs out of cards.
			while (mNumber < mCount && mFromPile.size() > 0) {
				mMoves.addOneCardMove(mFromPile, mFromPile.size() - 1, mToPile);
				mToPile.add(mFromPile.removeLast());
				mNumber++;				
			}

			mNeedCorrect = true;
			fastResumeMove((getAutoplayType() > AUTOPLAY_DISABLED) && !mFromPile.mOwner.mFoundation);
		}

		@Override
		public void run() {
			// An empty source only resumes. Otherwise the last card hands over to
			// ResumeMoveAction. The save flag is true only for the first of several cards and
			// false for the last.
			if (mFromPile.size() == 0)
				new ResumeMoveAction(!mFromPile.mOwner.mFoundation).run();
			else if (++mNumber == mCount)
				MoveCardAndSave(mFromPile, mFromPile.size() - 1, mToPile, false, new ResumeMoveAction(!mFromPile.mOwner.mFoundation));
			else
				MoveCardAndSave(mFromPile, mFromPile.size() - 1, mToPile, mNumber == 1, this);				
		}
	}

	/**
	 * Plays a scenario, a flat list of pile pairs (from, to), each moving one top card. mNumber
	 * indexes the next pair's first element and advances by two, so the list length must be even.
	 */
	private class ComplexMovementAction implements GameAction {
		private int mNumber;
		private final boolean mCollect;
		private final Vector<Pile> mScenario;
		
		ComplexMovementAction(Vector<Pile> scenario, boolean collect) {
			mNumber = 0;
			mScenario = scenario;
			// The collect request is honoured only when autoplay is enabled.
			mCollect = (getAutoplayType() > AUTOPLAY_DISABLED) && collect;
		}
		
		/**
		 * Opens one move number for the whole scenario and then animates the first step. Each step
		 * chains to this action until the last one, which chains to ResumeMoveAction.
		 */
		void start() {
			mMoves.IncreaseMoveNumber();
			run();
		}
		
		@Override
		public void fastRun() {
			// Completes the remaining pairs without animation, starting from wherever run stopped.
			final int size = mScenario.size();
			while (mNumber < size) {
				Pile fromPile = mScenario.get(mNumber++);
				Pile toPile = mScenario.get(mNumber++);
				mMoves.addOneCardMove(fromPile, fromPile.size() - 1, toPile);
				toPile.add(fromPile.removeLast());				
			}
			mNeedCorrect = true;
			fastResumeMove(mCollect);
		}

		@Override
		public void run() {
			if (mNumber < mScenario.size()) {
				Pile fromPile = mScenario.get(mNumber++);
				Pile toPile = mScenario.get(mNumber++);
				mMoves.addOneCardMove(fromPile, fromPile.size() - 1, toPile);	
				MoveCard(fromPile, fromPile.size() - 1, toPile, toPile.size(), true, (mNumber < mScenario.size()) ? this : new ResumeMoveAction(mCollect));
			}				
		}
	}
	
	// Builds a scenario of single-card moves that carries a run of cards through the free piles
	boolean ComplexMovement(Pile fromPile, Pile toPile, int cardCount) {
		// Both arrays are sized to the pile count. That is enough even after free cells are
		// appended to EmptyColumn below, because the two counts together never exceed
		// mPiles.length.
		Pile FreeCell[] = new Pile[mPiles.length];
		Pile EmptyColumn[] = new Pile[mPiles.length];
		int FreeCellCount = 0;
		int EmptyColumnCount = 0;
		
		for (Pile pile : mPiles) {
			if (pile == fromPile||pile == toPile)
				continue;
						
			switch (pile.getComplexMovePileType(fromPile, cardCount)) {
			case 1 :
				FreeCell[FreeCellCount++] = pile;
				break;
			case 2 :
				EmptyColumn[EmptyColumnCount++] = pile;
				break;
			default:
				break;
			}
		}
		
		// With no usable intermediate pile, false is returned before anything is scheduled.
		int freeCount = FreeCellCount + EmptyColumnCount;
		if (freeCount == 0)
			return false;
		
		Vector<Pile> scenario = new Vector<Pile>();
		
		// Simple case, with a spare pile for every card except the deepest. Free cells go after
		// the empty columns, so columns are filled first. Example: 3 cards with piles A and B
		// gives from→A, from→B, from→to, B→to, A→to.
		if (freeCount >= cardCount - 1) {
			for (int i = 0; i < FreeCellCount; i++)
				EmptyColumn[EmptyColumnCount + i] = FreeCell[i];
			
			for (int i = 0; i < cardCount - 1; i++) {
				scenario.add(fromPile);
				scenario.add(EmptyColumn[i]);
			}
			scenario.add(fromPile);
			scenario.add(toPile);
			for (int i = cardCount - 2; i >= 0; i--) {
				scenario.add(EmptyColumn[i]);
				scenario.add(toPile);
			}
			
			ComplexMovementAction action = new ComplexMovementAction(scenario, !fromPile.mOwner.mFoundation);
			action.start();
			return true;
		} 

		// The stacking plan needs at least one empty column; if there is none, the last free cell
		// takes that role. freeCount keeps its original value.
		if (EmptyColumnCount == 0) {
			EmptyColumnCount = 1; 
			FreeCellCount -= EmptyColumnCount;
			EmptyColumn[0] =  FreeCell[FreeCellCount];
		}
		
		// m is the capacity of the plan: E plus the sum over i = 1..F of (E+1)·i. Example: E = 1
		// and F = 2 give 1 + 2 + 4 = 7, enough for 8 cards. With fewer than two spare piles m
		// stays 0.
		int m = 0;
		if (freeCount >= 2 && FreeCellCount > 0) {
			m += EmptyColumnCount;
			for (int i = 1; i <= FreeCellCount; i++)
				m += (EmptyColumnCount + 1) * i;
		}
		
		// If the capacity is too small, false is returned and nothing moves.
		if (m >= cardCount - 1) {
			// FreeCellNumber counts the cards stacked on each FreeCell pile, and EmptyColNumber
			// marks whether each EmptyColumn pile holds a card.
			int FreeCellNumber[] = new int[FreeCellCount];
			int EmptyColNumber[] = new int[EmptyColumnCount];
			int topColumn = FreeCellCount;
			// Loading phase, one card per pass. It goes to an empty column if one is free.
			// Otherwise it goes to the first empty free cell, and the cards in the columns are
			// then stacked onto that cell in reverse order, which frees the columns again.
			for (int n = 0; n < cardCount - 1; n++) {
				boolean redistribution = true;
				
				for (int i = 0; i < EmptyColumnCount; i++) {
					if (EmptyColNumber[i] == 0) {
						scenario.add(fromPile);
						scenario.add(EmptyColumn[i]);
						EmptyColNumber[i] = 1;
						redistribution = false;
						break;
					}
				}
				if (redistribution) {
					for (int i = 0; i < FreeCellCount; i++) {
						if (FreeCellNumber[i] == 0) {
							scenario.add(fromPile);
							scenario.add(FreeCell[i]);
							FreeCellNumber[i] = 1;
							if (n < cardCount - 1) {
								for (int k = EmptyColumnCount - 1; k >= 0; k--) {
									scenario.add(EmptyColumn[k]);
									scenario.add(FreeCell[i]);
									EmptyColNumber[k] = 0;
									FreeCellNumber[i]++;
								}
								
								// When the cell just filled is the last active one and not the
								// first, every earlier cell's stack is merged onto it through the
								// columns, and topColumn shrinks to that cell's index. After this,
								// only the cell at topColumn holds cards below it.
								if (i == topColumn - 1 && i > 0) {
									for (int k = --topColumn - 1; k >= 0; k--) {
										for (int l = 0; l < EmptyColumnCount; l++) {
											scenario.add(FreeCell[k]);
											scenario.add(EmptyColumn[l]);
										}
										scenario.add(FreeCell[k]);
										scenario.add(FreeCell[i]);
										for (int l = EmptyColumnCount - 1; l >= 0; l--) {
											scenario.add(EmptyColumn[l]);
											scenario.add(FreeCell[i]);
										}
										FreeCellNumber[i] += FreeCellNumber[k];
										FreeCellNumber[k] = 0;
									}
								}
							}
							break;
						}							
					}
				}
			}

			// The deepest card of the run goes straight to the target.
			scenario.add(fromPile);
			scenario.add(toPile);
			// Unloading phase. Every pass moves exactly one card to the target, so cardCount-1
			// passes deliver the rest. The occupied column with the highest index is emptied
			// first.
			for (int n = 0; n < cardCount - 1; n++) {
				boolean redistribution = true;

				for (int i = EmptyColumnCount - 1; i >= 0; i--) {
					if (EmptyColNumber[i] == 0)
						continue;
					
					scenario.add(EmptyColumn[i]);
					scenario.add(toPile);
					EmptyColNumber[i] = 0;
					redistribution = false;
					break;
				}
				
				// With all columns empty, the highest cell below topColumn that holds cards is
				// unloaded: all but its last card go to the columns and that last card goes to the
				// target.
				if (redistribution) {
					int row = -1;
					for (int i = topColumn - 1; i >= 0; i--) {
						if (FreeCellNumber[i] > 0) {
							row = i;
							break;
						}
					}
					
					if (row >= 0) {
						for (int k = 0; k < FreeCellNumber[row] - 1; k++) {
							scenario.add(FreeCell[row]);
							scenario.add(EmptyColumn[k]);
							EmptyColNumber[k] = 1;
						}
						scenario.add(FreeCell[row]);
						scenario.add(toPile);
						FreeCellNumber[row] = 0;
						redistribution = false;
					} else {
						// If no such cell exists, the merged stack at FreeCell[topColumn] is split
						// again, E+1 cards onto each lower cell. Its last E cards then go to the
						// columns and its final card goes to the target.
						for (int i = 0; i < topColumn; i++) {
							for (int k = 0; k < EmptyColumnCount; k++) {
								scenario.add(FreeCell[topColumn]);
								scenario.add(EmptyColumn[k]);
							}
							scenario.add(FreeCell[topColumn]);
							scenario.add(FreeCell[i]);
							for (int k = EmptyColumnCount - 1; k >= 0; k--) {
								scenario.add(EmptyColumn[k]);
								scenario.add(FreeCell[i]);
							}
							FreeCellNumber[i] = EmptyColumnCount + 1;
						}
						for (int i = 0; i < EmptyColumnCount; i++) {
							scenario.add(FreeCell[topColumn]);
							scenario.add(EmptyColumn[i]);
							EmptyColNumber[i] = 1;
						}
						scenario.add(FreeCell[topColumn]);
						scenario.add(toPile);
						FreeCellNumber[topColumn] = 0;
					}
				}
			}
			
			// The whole scenario runs as one animated move.
			ComplexMovementAction action = new ComplexMovementAction(scenario, !fromPile.mOwner.mFoundation);
			action.start();
			return true;	
		}
		
		return false;
	}	
	
	@Override
	void CollectAll() {
		new CollectAllAction().run();
	}	
	
	/**
	 * Sends cards from non-foundation groups to foundations. run makes one animated move and is
	 * re-invoked through ResumeMoveAction(this, false). fastRun loops without animation. mNewMove
	 * makes the whole collection share one move number.
	 */
	private class CollectAllAction implements GameAction {
		private boolean mNewMove = true;

		/**
		 * The first foundation pile, in group order, that accepts the card or run takes it. A
		 * single card is removed from its index; a run is taken from the top.
		 */
		private boolean fastFindFoundationAndAdd(Pile fromPile, Card first_card, int number, int count) {
			for (PileGroup group : mGroup) {
				if (group.mFoundation && group.mAddType > Pile.ADD_DISABLE) {
					for (Pile pile : group.mPile) {
						if (pile.isEnableAdd(fromPile, count, first_card)) {						
							ResetSelection();

							if (mNewMove) {
								mNewMove = false;
								mMoves.IncreaseMoveNumber();
							}
							
							if (count == 1) {
								mMoves.addOneCardMove(fromPile, number, pile);
								pile.add(fromPile.remove(number));
							} else {
								mMoves.addSeriesCardMove(fromPile, pile, count);
								pile.add(fromPile.removeLast(count));
							}

							mNeedCorrect = true;
							return true;
						}
					}
				}			
			}
			return false;	
		}
		
		@Override
		public void fastRun() {
			while (true) {
				boolean isMove = false;
				// after each move the scan starts over
				scan:
				for (PileGroup group : mGroup) {
					// For each pile the top card is tried first. Then, by remove type, come deeper
					// single cards, runs of growing depth, or exactly the top mRemoveSeriesSize
					// cards.
					if (!group.mFoundation && group.mRemoveType > Pile.REMOVE_DISABLE) {
						for (Pile pile : group.mPile) {
							if (pile.size() > 0) {
								Card card = pile.lastElement();
								
								if (pile.isEnableRemove(pile.size() - 1, 1)) {
									isMove = fastFindFoundationAndAdd(pile, card, pile.size() - 1, 1);
									// After a move, fastRun stops completely if
									// fastResumeMove(false) returns true; otherwise the scan
									// restarts.
									if (isMove)
										if (fastResumeMove(false))
											return;
										else
											break scan;
								}
								
								switch (group.mRemoveType) {
								case Pile.REMOVE_ANY_ONE :
									for (int i = 2; i <= pile.size(); i++) {
										card = card.prev;

										if (pile.isEnableRemove(pile.size() - i, 1)) {
											isMove = fastFindFoundationAndAdd(pile, card, pile.size() - i, 1);
											if (isMove)
												if (fastResumeMove(false))
													return;
												else
													break scan;
										}									
									}
									break;
								case Pile.REMOVE_ONE_OR_SERIES :
									for (int i = 2; i <= pile.size(); i++) {
										card = card.prev;

										if (pile.isEnableRemove(pile.size() - i, i)) {
											isMove = fastFindFoundationAndAdd(pile, card, pile.size() - i, i);
											if (isMove)
												if (fastResumeMove(false))
													return;
												else
													break scan;
										}									
									}
									break;
								case Pile.REMOVE_SERIES_ONLY :
									if (pile.size() >= group.mRemoveSeriesSize && pile.isEnableRemove(pile.size() - group.mRemoveSeriesSize, group.mRemoveSeriesSize)) {
										isMove = fastFindFoundationAndAdd(pile, card, pile.size() - group.mRemoveSeriesSize, group.mRemoveSeriesSize);
										if (isMove)
											if (fastResumeMove(false))
												return;
											else
												break scan;
									}
									break;
								default:
									break;
								}
							}
						}
					}
				}
				// A full scan with no move ends the loop.
				if (!isMove)
					return;				
			}
		}

		private boolean findFoundationAndAdd(Pile fromPile, Card first_card, int number, int count) {
			// The resume action re-runs this action after the animation, so each run call makes at
			// most one move.
			ResumeMoveAction resume_action = new ResumeMoveAction(this, false);
			for (PileGroup group : mGroup) {
				if (group.mFoundation && group.mAddType > Pile.ADD_DISABLE) {
					for (Pile pile : group.mPile) {
						if (pile.isEnableAdd(fromPile, count, first_card)) {							
							ResetSelection();
							
							if (mNewMove) {
								mNewMove = false;
								mMoves.IncreaseMoveNumber();
							}

							if (count == 1) {
								mMoves.addOneCardMove(fromPile, number, pile);
								MoveCard(fromPile, number, pile, pile.size(), true, resume_action);
							} else {
								mMoves.addSeriesCardMove(fromPile, pile, count);
								MoveCards(fromPile, pile, count, resume_action);
							}
							return true;
						}
					}
				}			
			}
			return false;	
		}
		
		@Override
		public void run() {
			// run stops at the first move it schedules. When it finds none, the chain of runs ends
			// here.
			for (PileGroup group : mGroup) {
				if (!group.mFoundation && group.mRemoveType > Pile.REMOVE_DISABLE) {
					for (Pile pile : group.mPile) {
						if (pile.size() > 0) {
							Card card = pile.lastElement();
							
							if (pile.isEnableRemove(pile.size() - 1, 1)) {
								if (findFoundationAndAdd(pile, card, pile.size() - 1, 1))
									return;
							}
							
							switch (group.mRemoveType) {
							case Pile.REMOVE_ANY_ONE :
								for (int i = 2; i <= pile.size(); i++) {
									card = card.prev;

									if (pile.isEnableRemove(pile.size() - i, 1)) {
										if (findFoundationAndAdd(pile, card, pile.size() - i, 1))
											return;
									}									
								}
								break;
							case Pile.REMOVE_ONE_OR_SERIES :
								for (int i = 2; i <= pile.size(); i++) {
									card = card.prev;

									if (pile.isEnableRemove(pile.size() - i, i)) {
										if (findFoundationAndAdd(pile, card, pile.size() - i, i))
											return;
									}									
								}
								break;
							case Pile.REMOVE_SERIES_ONLY : {
								int series_start = pile.size() - group.mRemoveSeriesSize;
								if (pile.size() >= group.mRemoveSeriesSize && pile.isEnableRemove(series_start, group.mRemoveSeriesSize)) {
									if (findFoundationAndAdd(pile, card, series_start, group.mRemoveSeriesSize))
										return;
								}
							} break;
							default:
								break;
							}
						}
					}
				}
			}
		}
	}	
	
	
	@Override
	boolean isAvailablePileMove() {		
		// A fresh cursor starts at the top of pile 0. The search stops at the first valid move and
		// leaves all marks untouched.
		return findNextAvailable(new CurrentAvailableMoves(), false);
	}
	
	@Override
	boolean AvailableMoves() {
		// On success the cursor, with its marked cards and target list, becomes the arrow overlay
		// in mDraw.
		CurrentAvailableMoves moves = new CurrentAvailableMoves();
		if (findNextAvailable(moves, true)) {
			mDraw = moves;
			return super.AvailableMoves();			
		} 
		
		NoAvailableMovesMessage();
		return false;		
	}
	
	/**
	 * Rejects moves to the same pile, then moves the next check forbids, and otherwise defers to
	 * the target's add rule.
	 */
	private boolean isValidMove(Pile fromPile, int count, Card first_card, Pile toPile) {
		if (toPile == fromPile)
			return false;
		
		// moving a whole pile into an empty pile of the same group is pointless, except in game subclass 768
		if (fromPile.mOwner == toPile.mOwner && (getGameId() & ~0xff) != 768 && fromPile.size() == count && toPile.size() == 0)
			return false;
		
		return toPile.isEnableAdd(fromPile, count, first_card);
	}
	
	/**
	 * A search cursor: pileNumber and cardNumber name the current source card, cardCount the cards
	 * it would move, and toPiles every valid target found for it.
	 */
	final private class CurrentAvailableMoves implements AdditionalDraw {
		int pileNumber = 0;
		/**
		 * findNextAvailable decrements cardNumber before testing it, so starting at the pile size
		 * begins with the top card. This needs at least one pile.
		 */
		int cardNumber = mPiles[0].size();
		int cardCount;
		Vector<Pile> toPiles = new Vector<Pile>();
		
		@Override
		public void draw(Canvas g) {
			// Each arrow runs from the visible part of the source card to the centre of a target's
			// top card, or of its base position when the target is empty.
			ArrowDrawer arrow = new ArrowDrawer(mActivity);
			Card card = mPiles[pileNumber].getCard(cardNumber);
			
			int x1 = card.xPos + mCardData.Width / 2;
			int y1 = card.yPos + mCardData.Height / 2;
			
			// A fanned card shows only an offset-sized strip, so the arrow starts in the middle of
			// that strip. For NEXT_DOWN that point is half of yOffset below the card's top.
			switch (card.mNextOffset) {
			case Card.NEXT_DOWN :
				y1 = card.yPos + mCardData.yOffset / 2;
				break;
			case Card.NEXT_UP :
				y1 = card.yPos + mCardData.Height - mCardData.yOffset / 2;
				break;	
			case Card.NEXT_RIGHT :
				x1 = card.xPos + mCardData.xOffset / 2;
				break;		
			case Card.NEXT_LEFT :
				x1 = card.xPos + mCardData.Width - mCardData.xOffset / 2;
				break;	
			default:
				break;
			}
			
			for (Pile pile : toPiles) {
				int x2, y2;
				if (pile.size() == 0) {
					x2 = pile.getX();
					y2 = pile.getY();
				} else {
					x2 = pile.lastElement().xPos;
					y2 = pile.lastElement().yPos;					
				}
				x2 += mCardData.Width / 2;
				y2 += mCardData.Height / 2;
				arrow.draw(g, x1, y1, x2, y2);	
			}
		}		
	}
	
	/**
	 * Pen state of one drag. number is the index of the first dragged card in sourcePile, count is
	 * how many cards are marked, rect is the image area for redraws, and maxDrag is the largest
	 * axis distance from the start point.
	 */
	final private class DragData implements AdditionalDraw {
		int count;
		int number;
		Pile sourcePile;
		Pile targetPile;
		int x, y;
		final Rect rect = new Rect();
		final Vector<Pile> piles;
		Card card;
		int xStart, yStart;
		int maxDrag;
		
		DragData(Vector<Pile> piles, int x, int y) {
			this.piles = piles;
			card = new Card(-1, -1, mCardData);
			card.mNextOffset = Card.NEXT_DRAG;
			card.mOpen = true;
			setPos(x, y);
			xStart = x;
			yStart = y;
			maxDrag = 0;
			// The overlay link is cleared in PenUp.
			mDraw = this;
		}
		
		final void setPos(int x, int y) {
			maxDrag = Math.max(maxDrag, Math.abs(xStart - x));
			maxDrag = Math.max(maxDrag, Math.abs(yStart - y));
			
			int half_width = mCardData.Width / 2;
			// Keeps the image on screen. Example: width 80 and pen x 10 give x 40 and card left 0.
			if (x < half_width)
				this.x = half_width;
			else if (x + half_width > mScreen.right)
				this.x = mScreen.right - half_width;
			else
				this.x = x;
			
			// Keeping y at least one card height keeps the card's top edge at 0 or below it on
			// screen.
			if (y < mCardData.Height)
				this.y = mCardData.Height;
			else if (y > mScreen.bottom)
				this.y = mScreen.bottom;
			else
				this.y = y;
			
			// the dragged card is drawn above the pen position
			card.xPos = this.x - half_width;
			card.yPos = this.y - mCardData.Height;
			rect.set(card.xPos, card.yPos, card.xPos + mCardData.Width, card.yPos + mCardData.Height);
		}
		
		@Override
		public void draw(Canvas g) {
			// Nothing is drawn until the pen has moved half the touch area, so a tap never shows a
			// dragged card.
			if (maxDrag >= mTouchArrea / 2)
				card.draw(g, null);
		}
	}
	
	private class ShowAllDelay implements Runnable {
		private final DragData mDragData;
		
		ShowAllDelay(DragData drag) {
			mDragData = drag;
		}
		
		@Override
		public void run() {
			// Acts only if the same drag is active and the pen stayed still. Clearing mDrag makes
			// PenDrag and PenUp ignore the rest of the gesture.
			if (mDragData == mDrag && mDragData.maxDrag < mTouchArrea / 2 && expandPile(mDragData))
				mDrag = null;
		}
	}
	
	/**
	 * Advances the cursor to the next source card that has a valid move, going down each pile from
	 * the top and through the piles in order. Without arrows it returns at the first valid target.
	 * With arrows it gathers every target for that card and marks the cards that would move.
	 */
	private boolean findNextAvailable(CurrentAvailableMoves moves, boolean have_arrow) {
		if (moves.pileNumber >= mPiles.length)
			return false;	
		
		Pile fromPile = mPiles[moves.pileNumber];
		
		boolean find = false;
		if (have_arrow) {
			// The guard skips the unmarking on a fresh cursor, whose cardNumber is past the pile's
			// end.
			if (moves.cardNumber < fromPile.size())
				for (Card card : fromPile) 
					card.mMark = false;
					
			moves.toPiles.clear();
		}
		
		while (moves.pileNumber < mPiles.length) {
			// Moves one card deeper. Past the bottom, the cursor goes to the next pile's top card;
			// past the last pile it returns the result so far.
			moves.cardNumber--;		
			while (moves.cardNumber < 0) {
				moves.pileNumber++;
				if (moves.pileNumber >= mPiles.length)
					return find;
				fromPile = mPiles[moves.pileNumber];
				moves.cardNumber = fromPile.size() - 1;			
			}

			int cardCount;
			Card card = fromPile.getCard(moves.cardNumber);
			
			// A covered card in a pile that does not remove any single card can only move together
			// with the run above it.
			if (moves.cardNumber != fromPile.size() - 1 && fromPile.mOwner.mRemoveType != Pile.REMOVE_ANY_ONE) {				
				if (fromPile.mOwner.mRemoveType == Pile.REMOVE_ONE_OR_SERIES) {
					cardCount = fromPile.size() - moves.cardNumber;
					
					// If this run cannot be removed, cardNumber becomes 0, so the next decrement
					// jumps to the next pile and deeper cards are skipped.
					if (!fromPile.isEnableRemove(moves.cardNumber, cardCount)) {
						moves.cardNumber = 0;					
						continue;
					} 

					for (Pile toPile : mPiles) 					
						if (isValidMove(fromPile, cardCount, card, toPile)) {
							if (have_arrow) {
								moves.toPiles.add(toPile);
								moves.cardCount = cardCount;
								find = true;
							} else
								return true;							
						}
				
				} else if (fromPile.mOwner.mRemoveType == Pile.REMOVE_SERIES_ONLY) {
					// Only the fixed-size top run is tested. The cursor jumps to its start, and if
					// it has no target the pile is abandoned.
					cardCount = fromPile.mOwner.mRemoveSeriesSize;
					
					moves.cardNumber = fromPile.size() - cardCount;
					if (moves.cardNumber < 0 || !fromPile.isEnableRemove(moves.cardNumber, cardCount)) {
						moves.cardNumber = 0;					
						continue;
					}
					
					card = fromPile.getCard(moves.cardNumber);
					
					for (Pile toPile : mPiles) 					
						if (isValidMove(fromPile, cardCount, card, toPile)) {
							if (have_arrow) {
								moves.toPiles.add(toPile);
								moves.cardCount = cardCount;
								find = true;
							} else
								return true;							
						}

					if (!find) {
						moves.cardNumber = 0;
						continue;					
					}
				}				
			} else {
				// Top cards, and any card in REMOVE_ANY_ONE piles, are tested as single-card
				// moves. An unremovable card just steps deeper.
				if (!fromPile.isEnableRemove(moves.cardNumber, 1)) 
					continue;
					
				for (Pile toPile : mPiles) 
					if (isValidMove(fromPile, 1, card, toPile)) {					
						if (have_arrow) {
							moves.toPiles.add(toPile);
							moves.cardCount = 1;
							find = true;
						} else 
							return true;
					}
			}
			
			// Marks the cardCount moving cards upward from the cursor card.
			if (find) {
				for (int i = 0; i < moves.cardCount; i++) {
					card.mMark = true;
					card = card.next;
				}
				return true;
			}
		}
		
		return find;	
	}

	@Override
	void AvailableMovesFinish() {
		// Assumes mDraw holds the hint cursor or null. It clears the current source's marks and
		// removes the overlay.
		CurrentAvailableMoves moves = (CurrentAvailableMoves)mDraw;
		if (moves != null) {
			Pile fromPile = mPiles[moves.pileNumber];		
			if (moves.cardNumber < fromPile.size())
				for (Card card : fromPile) 
					card.mMark = false;
		}
		mDraw = null;
		super.AvailableMovesFinish();		
	}


	@Override
	boolean isNextAvailableMovesExist() {
		CurrentAvailableMoves moves = (CurrentAvailableMoves)mDraw;
		// Probes a copy, so the displayed cursor does not advance. The shared toPiles list is safe
		// to share because a search without arrows never touches it.
		CurrentAvailableMoves next_moves = new CurrentAvailableMoves();
		next_moves.pileNumber = moves.pileNumber;
		next_moves.cardNumber = moves.cardNumber;
		next_moves.cardCount = moves.cardCount;
		next_moves.toPiles = moves.toPiles;
		return findNextAvailable(next_moves, false);
	}	
	
	@Override
	void NextAvailableMoves() {
		// Unmarks the current source before the search marks the next one.
		CurrentAvailableMoves moves = (CurrentAvailableMoves)mDraw;
		Pile fromPile = mPiles[moves.pileNumber];		
		if (moves.cardNumber < fromPile.size())
			for (Card card : fromPile) 
				card.mMark = false;
					
		findNextAvailable(moves, true);
		// The whole view is invalidated instead of the queued rectangles, because marks and arrows
		// can change anywhere.
		mView.invalidate();
		mRedrawRect = null;
	}
	
	/**
	 * Moves the tapped card or run to the pile with the highest getAddPriority. If the tapped card
	 * can be removed alone, only that card moves; a single top card that cannot be removed gives
	 * false.
	 */
	private boolean quickMove(Pile fromPile, int cardNumber) {
		if (cardNumber < 0 || cardNumber >= fromPile.size())
			return false;
		
		int cardCount = fromPile.size() - cardNumber;
		
		Card card = fromPile.getCard(cardNumber);
		Pile bestPile = null;
		// Starts below the -1 given to undo moves, although the null check already lets the first
		// candidate win.
		int bestPriority = -2;
		
		if (fromPile.isEnableRemove(cardNumber, 1))
			cardCount = 1;
		else if (cardCount == 1)
			return false;
			
		// A run that cannot be removed as a block is first routed through free piles. If that
		// fails, it moves card by card to a pile that accepts at least cardCount cards in
		// sequence.
		if (cardCount > 1 && !fromPile.isEnableRemove(cardNumber, cardCount)) {
			for (Pile to_pile : mPiles) {
				if (to_pile != fromPile && to_pile.isEnableComplexAdd(fromPile, cardCount)) {				
					int priority = to_pile.getAddPriority(fromPile, cardNumber, cardCount, card);								
					if (bestPile == null || bestPriority < priority) {
						bestPile = to_pile;
						bestPriority = priority;
					}
				}
			}
			
			if (bestPile != null) 	{					
				if (ComplexMovement(fromPile, bestPile, cardCount))
					return true;
				// The card-by-card move below picks its pile afresh.
				bestPile = null;
			}
			
			for (Pile to_pile : mPiles) {
				if (to_pile != fromPile) {
					int n = to_pile.getSequentiallyAddCount(fromPile);
					if (n >= cardCount) {				
						int priority = to_pile.getAddPriority(fromPile, cardNumber, cardCount, card);								
						if (bestPile == null || bestPriority < priority) {
							bestPile = to_pile;
							bestPriority = priority;
						}
					}
				}
			}
			
			if (bestPile != null) {
				new SequentiallyMovementAction(fromPile, bestPile, cardCount).run();
				return true;
			}
			
			return false;
		}
		
		// A directly removable card or run goes to the best pile that accepts it.
		for (Pile to_pile : mPiles) {
			if (to_pile != fromPile && to_pile.isEnableAdd(fromPile, cardCount, card)) {
				// A move that isUndoMove flags gets priority -1 in place of its own, so it ranks
				// below any target with a non-negative priority.
				int priority =  mMoves.isUndoMove(fromPile, cardNumber, cardCount, to_pile)	? -1 : to_pile.getAddPriority(fromPile, cardNumber, cardCount, card);								
				if (bestPile == null || bestPriority < priority) {
					bestPile = to_pile;
					bestPriority = priority;
				}
			}
		}
		
		if (bestPile != null) 	{
			ResumeMoveAction resume_action = new ResumeMoveAction(!fromPile.mOwner.mFoundation);
			if (cardCount == 1)
				MoveCardAndSave(fromPile, cardNumber, bestPile, true, resume_action);
			else
				MoveCardsAndSave(fromPile, bestPile, cardCount, true, resume_action);
			return true;
		}
		return false;
	}
}
