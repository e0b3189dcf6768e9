/*
 * Lets the user long-press a thumbnail and drop it on another to reorder a shared photo list,
 * reporting the move as list indexes through Move. Each drag carries a Drag tag naming its
 * PhotoDragOrder, so listeners ignore drags from other instances. Ready is checked at long press,
 * drag start and drop.
 */
package com.garneria.mobile.beta;

import android.content.ClipData;
import android.view.DragEvent;
import android.view.View;

import java.util.List;

/**
 * Long-press dragging to reorder photo thumbnails.
 */
final class PhotoDragOrder {
    interface Ready { boolean allowed(); }
    interface Move { void apply(int from,int to); }
    private static final class Drag { final PhotoDragOrder owner; final MediaPreparer.Photo photo; Drag(PhotoDragOrder o,MediaPreparer.Photo p){owner=o;photo=p;} }
    private final List<MediaPreparer.Photo> photos; private final Ready ready; private final Move move;
    PhotoDragOrder(List<MediaPreparer.Photo> p,Ready r,Move m){photos=p;ready=r;move=m;}
    /**
     * A drag starts only if Ready allows it and the photo is still in the list; the source fades
     * to 0.55 while it is carried.
     */
    void bind(View view,MediaPreparer.Photo photo){ view.setOnLongClickListener(v->{ if(!ready.allowed() || !photos.contains(photo)) return false; v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS); boolean ok=v.startDragAndDrop(ClipData.newPlainText("orbuy-photo-order",""),new View.DragShadowBuilder(v),new Drag(this,photo),0); if(ok){ v.setAlpha(.55f); if(v.getParent()!=null)v.getParent().requestDisallowInterceptTouchEvent(true);} return ok; });
        // Indexes are looked up at drop time, so changes made to the list during the drag are
        // respected; a drop onto the same photo succeeds without a move.
        view.setOnDragListener((v,event)->{ Object state=event.getLocalState(); if(!(state instanceof Drag)||((Drag)state).owner!=this)return false; switch(event.getAction()){ case DragEvent.ACTION_DRAG_STARTED: return ready.allowed(); case DragEvent.ACTION_DRAG_ENTERED: if(((Drag)state).photo!=photo)v.setAlpha(.65f); return true; case DragEvent.ACTION_DRAG_EXITED: v.setAlpha(((Drag)state).photo==photo?.55f:1f); return true; case DragEvent.ACTION_DROP: if(!ready.allowed())return false; int from=photos.indexOf(((Drag)state).photo),to=photos.indexOf(photo); if(from<0||to<0)return false; if(from!=to)move.apply(from,to); return true; case DragEvent.ACTION_DRAG_ENDED: v.setAlpha(1f); if(v.getParent()!=null)v.getParent().requestDisallowInterceptTouchEvent(false); return true; default:return true; } }); }
    private PhotoDragOrder(){ throw new AssertionError(); }
}
