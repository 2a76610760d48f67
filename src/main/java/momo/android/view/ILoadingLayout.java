/*
 * Declares methods to report a content size, receive a pull scale, and read or set a State value.
 */
package momo.android.view;

public interface ILoadingLayout {

    static enum State {
	NONE,RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING,
	@Deprecated LOADING,NO_MORE_DATA;
    }

    public int getContentSize();

    public State getState();

    public void onPull(float scale);

    public void setState(State state);

}
