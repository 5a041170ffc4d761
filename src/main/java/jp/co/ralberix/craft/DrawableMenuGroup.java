package jp.co.ralberix.craft;

import java.util.ArrayList;

/**
 * Class to handle the drawable menu group
 */
class DrawableMenuGroup {

    /**
     * The caller's list is kept by reference, so later changes to it show through getItems.
     */
    private ArrayList<Object> items;

    DrawableMenuGroup(ArrayList<Object> items) {
        this.items = items;
    }

    ArrayList<Object> getItems() {
        return items;
    }
}
