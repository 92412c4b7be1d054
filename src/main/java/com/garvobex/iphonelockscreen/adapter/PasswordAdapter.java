/*
 * Supplies the twelve cells of a phone-style numeric keypad to an AdapterView. getView inflates a
 * fresh password_list_item for each position, writes the digit and its letter group, stores the
 * position as the view's tag, and attaches the one touch listener given to the constructor. Every
 * cell shares that listener, so the listener must read the tag to know which key was touched.
 * Positions 0 to 8 show digits 1 to 9 and position 10 shows 0. Positions 9 and 11 are invisible
 * placeholder cells.
 */
package com.garvobex.iphonelockscreen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenneto.garvobex.R;

public class PasswordAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private View.OnTouchListener onTouchListener;

    public PasswordAdapter(Context context, View.OnTouchListener onTouchListener) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.onTouchListener = onTouchListener;
    }

    @Override
    public int getCount() {
        // The count is fixed at twelve. getView's switch covers positions 0 to 11, so changing
        // this count needs matching cases there.
        return 12;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is not reused. Because of that, no
        // cell can keep visibility or text left over from another position.
        View view = layoutInflater.inflate(R.layout.password_list_item, null);
        TextView tv_number = view.findViewById(R.id.tv_number);
        TextView tv_alphabet = view.findViewById(R.id.tv_alphabet);

        // The tag holds the position as a boxed Integer. It is how the shared touch listener tells
        // the keys apart.
        view.setTag(position);
        if (position >= 0 && position < 12) {
            switch (position) {
                case 0:
                    tv_number.setText("1");
                    // Digit 1 has no letters, so its letter line is removed from the layout rather
                    // than left empty.
                    tv_alphabet.setVisibility(View.GONE);
                    break;
                case 1:
                    tv_number.setText("2");
                    tv_alphabet.setText("A B C");
                    break;
                case 2:
                    tv_number.setText("3");
                    tv_alphabet.setText("D E F");
                    break;
                case 3:
                    tv_number.setText("4");
                    tv_alphabet.setText("G H I");
                    break;
                case 4:
                    tv_number.setText("5");
                    tv_alphabet.setText("J K L");
                    break;
                case 5:
                    tv_number.setText("6");
                    tv_alphabet.setText("M N O");
                    break;
                case 6:
                    tv_number.setText("7");
                    tv_alphabet.setText("P Q R S");
                    break;
                case 7:
                    tv_number.setText("8");
                    tv_alphabet.setText("T U V");
                    break;
                case 8:
                    tv_number.setText("9");
                    tv_alphabet.setText("W X Y Z");
                    break;
                case 10:
                    tv_number.setText("0");
                    tv_alphabet.setVisibility(View.GONE);
                    break;
                // Reached only for positions 9 and 11. INVISIBLE keeps the cell's space in the
                // layout while hiding its content.
                default:
                    view.setVisibility(View.INVISIBLE);
                    tv_number.setText("");
                    tv_alphabet.setText("");
                    break;

            }
        }
        view.setOnTouchListener(onTouchListener);

        return view;
    }
}
