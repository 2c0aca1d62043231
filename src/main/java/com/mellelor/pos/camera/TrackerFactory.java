/*
 * Connects the detector's processor group to a TextViewListener. For each detected Selection,
 * create returns a Tracker that reports the first sighting to onDetected and later changes to
 * onUpdated.
 */
package com.mellelor.pos.camera;

import barcode.Selection;

import detection.TextViewListener;

import vision.ProcessorGroup;
import vision.Tracker;

/**
 * Makes a tracker for each code the detector finds; the tracker passes the code to the listener.
 */
public class TrackerFactory implements ProcessorGroup.Factory {

    private final GraphicOverlay overlay;
    private final TextViewListener listener;

    public TrackerFactory(GraphicOverlay overlay, TextViewListener listener) {
        this.overlay = overlay;
        this.listener = listener;
    }

    /**
     * Every tracker made here shares the one listener given to the constructor.
     */
    @Override
    public Tracker create(Selection item) {
        return new Tracker() {
            @Override
            public void onNewItem(int id, Selection selection) {
                listener.onDetected(selection);
            }

            @Override
            public void onUpdate(Selection selection) {
                listener.onUpdated(selection);
            }
        };
    }
}
