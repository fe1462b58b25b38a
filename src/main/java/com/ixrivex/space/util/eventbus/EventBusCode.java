/*
 * Groups the int constants that senders and receivers of Event share, so both sides agree on
 * meanings by number alone. EventCode values go into an Event's code and select the switch case a
 * receiver runs, as DOWNLOAD_APP does in the update dialog; EventID holds a separate, smaller set
 * of plain decimal values.
 */
package com.ixrivex.space.util.eventbus;

public final class EventBusCode {

    /**
     * All values in this group differ, which a receiver needs when it uses several of them as case
     * labels in one switch; a new constant must not repeat an existing one.
     */
    public final static class EventCode {
        public final static int NOTIFY_QUERY_FULL_TIME_DATA = 0x00222201 ;

        public final static int REQ_POSITION_MORE_LIST_DATA = 0x00009581;
        public final static int NOTIFY_QUERY_PART_TIME_DATA  = 0x00009582;

        /**
         * FragmentTab_MY (0x00222221) is the code the tabs' events are posted and received with.
         */
        public final static int NOTIFY_POSITION_LIST_DATA = 0x00222220;
        public final static int FragmentTab_MY = 0x00222221;


        public final static int GET_POSITION_LIST_DATA = 0x00222222;
        public final static int GET_POSITION_ALL_LIST_DATA = 0x00222223;

        public final static int UPDATE_GET_POSITION_LIST_DATA = 0x00003532;
        public final static int GET_POSITION_PART_TIME_JOB_USER_LIST_DATA = 0x00028922;
        public final static int GET_EDIT_BILL_DATA  = 0x00000562;
        public final static int GET_CHAT_MSG  = 0x00066885;
        public final static int COMM_TEST  = 0x00011110;
        public final static int DOWNLOAD_APP  = 0x00111111;
        public final static int DOWNLOAD_COMPLETE  = 0x00444444;
    }

    public final static class EventID {
         public final static int SWITCH_TAB = 1000;
        public final static int UPLOAD_CHANGE = 1001;
        public static final int FILE_DELETED = 1002;
        public final static int UPLOAD_PROCESS = 1003;
         public final static int WIFI_STATUS = 2000;
         public final static int SW_REFRESH = 2001;
        public final static int TEXT_MESSAGE = 3001;//文本消息接收
     }
}
