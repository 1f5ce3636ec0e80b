/*
 * Supplies the text that analytics hits carry. A screen gives the category, an action gives the
 * kind of control, and an event pairs a screen and an action with its own label. Each constant's
 * toString returns its display string, which is what TrackerUtil sends.
 */
package me.openlight.shhy.ga;

public class TrackerKeys {

    public enum Event {
    	;
        private String name;
        private Screen screen;
        private Action action;

        private Event(Screen screen, Action action, String name) {
            this.screen = screen;
            this.action = action;
            this.name = name;
        }

        /**
         * Category and action come from the display strings of the event's screen and action.
         * Changing a Screen constant's text therefore changes the category reported for its
         * events.
         */
        public String getCategoryName() {
            return screen.toString();
        }

        public String getActionName() {
            return action.toString();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The string given to each constant is what toString returns. TrackerUtil sends it as the
     * screen name or the event category.
     */
    public enum Screen {
        RECORDER("녹음"),
        RECORDS("녹음 목록"),
        SETTINGS_HOME("설정 - 홈"),
        SETTINGS_PRESET_ADD("설정 - Preset 추가/수정"),
        SETTINGS_PRESET_LIST("설정 - Preset 목록"),
        SETTINGS_GENERAL("설정 - 일반"),
        SETTINGS_INTERFACE("설정 - 인터페이스"),
        SETTINGS_FOLDER("설정 - 폴더"),
        SETTINGS_PASSCODE_LOCK("설정 - 비밀번호"),
        BILLING("결제");
        private String name;

        private Screen(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum Action {
        BUTTON("버튼"),
        INPUT("입력창"),
        CHECKBOX("체크박스");

        private String name;

        private Action(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

}
