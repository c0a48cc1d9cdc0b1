/*
 * Shows the shared Thread singleton's messages as chat rows, reading the list live on every
 * adapter call instead of keeping a copy. The adapter is created in onActivityCreated.
 * onAvatarLoaded and refreshAdapter redraw it when avatars or messages change. Each row uses the
 * outgoing or incoming layout depending on whether its sender id equals the current User's id.
 * Outgoing rows get a delivery label, and incoming rows get the sender's avatar.
 */
package me.caldavio.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.caldavio.R;
import me.caldavio.model.AvatarManager;
import me.caldavio.model.Thread;
import me.caldavio.model.User;

public class CaldavioMessagesFragment extends ListFragment implements AdapterView.OnItemClickListener, AvatarManager.AvatarLoadListener {

    /**
     * Stays null until onActivityCreated runs, so neither redraw method works before then.
     */
    MyAdapter adapter;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        adapter = new MyAdapter(getActivity());

        setListAdapter(adapter);

        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onAvatarLoaded() {
        // Any exception is swallowed, including the null adapter when an avatar arrives before
        // onActivityCreated.
        try {
            adapter.notifyDataSetChanged();
        } catch(Exception e) {

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.messages_fragment, container, false);
    }

    /**
     * Has no guard, so callers must wait until onActivityCreated has set the adapter.
     */
    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    private class MyAdapter extends BaseAdapter {

        Context _context;

        public MyAdapter(Context context) {
            super();
            _context = context;
        }

        /**
         * Reads the count from Thread on each call, so a redraw shows whatever the Thread holds at
         * that moment.
         */
        public int getCount() {
            return Thread.getInstance().getMessages().size();
        }

        public Object getItem(int position) {
            return Thread.getInstance().getMessages().get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable when messages are inserted.
            return position;
        }

        /**
         * A fresh row is inflated on every call and convertView is ignored, because the two row
         * layouts differ.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) _context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            String sender_id = "";
            String time = "";

            Thread th = Thread.getInstance();

            sender_id = th.getMessages().get(position).getSender_id();


            Date dt = new Date();

            // A message without a timestamp shows the current time.
            if (th.getMessages().get(position).getTimestamp() != null)
                dt = th.getMessages().get(position).getTimestamp();

            // The pattern gives hours and minutes, then the day and abbreviated month in the
            // default locale.
            SimpleDateFormat df = new SimpleDateFormat("HH:mm, dd MMM.");
            time = df.format(dt);

            int wt = 0;

            Point size = getDisplaySize();

            // The text width is the display's shorter side minus a margin. On a 1080x1920 screen
            // at density 3, outgoing rows get 1080 - 240 = 840 px and incoming rows get 1080 - 366
            // = 714 px.
            if (sender_id.equals(User.getInstance().getId())) {
                wt = Math.min(size.x, size.y) - dp(80);
            } else {
                wt = Math.min(size.x, size.y) - dp(122);
            }

            View rowView = null;

            if (Thread.getInstance().getMessages().get(position).getSender_id().equals(User.getInstance().getId())) {
                // исходящие сообщения
                rowView = inflater.inflate(R.layout.outgoing_message, parent, false);

                TextView status = rowView.findViewById(R.id.status);

                // Only statuses 1 and 2 get a label. Any other value leaves the layout's own text.
                switch (Thread.getInstance().getMessages().get(position).getStatus()) {
                    case 1:
                        status.setText("Доставлено");
                        break;
                    case 2:
                        status.setText("Прочитано");
                        break;

                    default:
                        break;
                }

                try {

                    // исходящие сообщения - все кроме последнего
                    if (th.getMessages().indexOf(th.getLastSeen()) != position
                            && th.getMessages().indexOf(th.getLastSended()) != position)
                        status.setVisibility(View.GONE);
                    else
                        status.setVisibility(View.VISIBLE);
                } catch(Exception e) {
                    status.setVisibility(View.GONE);
                }

            } else {

                // входящие сообщения
                rowView = inflater.inflate(R.layout.incoming_message, parent, false);

                ImageView imageView = rowView.findViewById(R.id.icon);

                // The avatar may not be loaded yet. When it arrives, onAvatarLoaded redraws the
                // list.
                Bitmap bt = AvatarManager.getInstance().getAvatarForSender(sender_id);

                imageView.setImageBitmap(bt);
            }

            TextView text_msg = rowView.findViewById(R.id.msg);

            text_msg.setMaxWidth(wt);

            text_msg.setText(Thread.getInstance()
                    .getMessages().get(position).getText());

            TextView timeView = rowView.findViewById(R.id.time);

            timeView.setText(time);

            return rowView;
        }

        /**
         * The size stays at 0,0 when no window manager or display is available.
         */
        private Point getDisplaySize() {

            WindowManager wm = (WindowManager) _context
                    .getSystemService(Context.WINDOW_SERVICE);

            Point size = new Point();

            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    display.getSize(size);
                }
            }

            return size;
        }

        /**
         * Rounds up. At density 2.625, 80 gives 210 and 122 gives 321 (320.25 rounded up).
         */
        private int dp(float value) {
            return (int) Math.ceil(_context.getResources()
                    .getDisplayMetrics().density * value);
        }
    }
}
