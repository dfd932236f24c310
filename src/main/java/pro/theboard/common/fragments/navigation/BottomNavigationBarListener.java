/*
 * Lets screens select bottom-bar items by tag or index and set the bar's visibility.
 */
package pro.theboard.common.fragments.navigation;

public interface BottomNavigationBarListener{
    void setSelectionOnByTag(String tag);
    void setSelectionOnItem(int item);
    void setBottomBarVisibility(int visibility);
}
