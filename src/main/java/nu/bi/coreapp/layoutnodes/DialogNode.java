/*
 * Models a message dialog described by a tag, then decides whether to show it and shows it. The
 * constructor reads case-insensitive attribute names and takes the text from a single text child.
 * execute applies the display mode against the last stored date and id, calls showDialog when the
 * dialog is due, and then stores a new date and id. showDialog builds an AlertDialog whose buttons
 * either apply the exit behavior or record the user's answer to a rate or share prompt in the
 * "MainActivity" preferences.
 */
package nu.bi.coreapp.layoutnodes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import java.util.Iterator;

import nu.bi.binuproxy.session.SessionManager;
import nu.bi.coreapp.Constants;
import nu.bi.coreapp.MenuAction;
import nu.bi.coreapp.MenuActionUtil;
import nu.bi.coreapp.MarkdownView;
import nu.bi.coreapp.R;
import nu.bi.coreapp.Util;
import nu.bi.coreapp.styles.MarkdownStyle;
import nu.bi.coreapp.styles.Stylesheet;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TextNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class DialogNode extends TagNode {
    /**
     * These defaults hold when the tag omits an attribute: a viewed message that continues on exit
     * and shows every time.
     */
    public DialogAction action=DialogAction.VIEW;
    public ExitBehavior onExit=ExitBehavior.CONTINUE;
    public DisplayMode mode=DisplayMode.ALWAYS;
    public String title = "";
    public String text = "";
    public String id;
    /**
     * Threshold for rate and share prompts, copied from the config when the node is created and
     * replaced by a parsed atcount attribute, with the config value given as the fallback.
     */
    public int atCount = Constants.mConfig.mRateAtCount;
    public String style;

    public DialogNode(TagNode source) {
        super(source.getName());
        AttributeList attrList = source.getAttrList();
        if (attrList != null) {
            Iterator iterator = attrList.getIterator();
            while (iterator.hasNext()) {
                Attribute attr = (Attribute) iterator.next();
                switch (attr.getName().toLowerCase()) {
                    case "title":
                        title = attr.getValue();
                        break;
                    case "action":
                        try {
                            // Values are upper-cased before valueOf, so "share" matches SHARE; an
                            // unknown name throws IllegalArgumentException and falls back to VIEW.
                            action = DialogAction.valueOf(attr.getValue().toUpperCase());
                        } catch (IllegalArgumentException e) {
                            action = DialogAction.VIEW;
                        }
                        break;
                    case "onexit":
                        try {
                            onExit = ExitBehavior.valueOf(attr.getValue().toUpperCase());
                        } catch (IllegalArgumentException e) {
                            onExit = ExitBehavior.CONTINUE;
                        }
                        break;
                    case "mode":
                        try {
                            mode = DisplayMode.valueOf(attr.getValue().toUpperCase());
                        } catch (IllegalArgumentException e) {
                            // An unrecognised mode falls back to ONCE, unlike the ALWAYS field
                            // default used when no mode attribute is present.
                            mode = DisplayMode.ONCE;
                        }
                        break;
                    case "id":
                        id = attr.getValue();
                        break;
                    case "style":
                        style = attr.getValue();
                        break;
                    case "atcount":
                        atCount = Util.getIntValue(attr.getValue(),Constants.mConfig.mRateAtCount);
                        break;
                }
            }
        }
        TreeNode node = source.getChild();
        // Only the first child is inspected, and only when it is a leaf text node; any other shape
        // leaves text as the empty string.
        if (node != null && node.isLeaf() && node.getType()==TreeNodeType.TEXT) {
            text = ((TextNode)node).getText();
        }

        // This runs after every attribute has been read, so it overrides an explicit mode
        // attribute on a rate or share dialog.
        if (action==DialogAction.RATE || action== DialogAction.SHARE){
            // rate and share dialogs always use mode ALWAYS
            mode=DisplayMode.ALWAYS;
        }
    }

    /**
     * Creates a markdown-labelled dialog holding only text; every other field keeps its default,
     * so the dialog behaves as VIEW, CONTINUE and ALWAYS.
     */
    public DialogNode(String txt) {
        super(Label.MD.toString());
        text = txt;
    }

    /**
     * Builds and shows the dialog for this action; UPDATE shows as VIEW does. Rate and share prompts
     * appear only after the stored navigation count exceeds atCount and the user has neither
     * accepted nor declined.
     */
    public final void showDialog(final Context context, final ShareIntentNode shareIntentNode) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Answers to the rate and share prompts are stored in this file, so they persist between
        // runs.
        final SharedPreferences prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);

        // The navigation count is the one SessionManager keeps in the "BinuProxy" preferences.
        int navCount = context.getSharedPreferences("BinuProxy", Context.MODE_PRIVATE).getInt("nav_count", 0);

        String.format("doAction: action=%s nav=%d atCount=%d", action, navCount, atCount);
        switch (action) {
            case UPDATE:
            case VIEW:
                // Dismisses the dialog first, then applies onExit; FINISH casts the context to
                // Activity, so this path requires an Activity context.
                DialogInterface.OnClickListener finishDialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (onExit) {
                            case CONTINUE: {
                                break;
                            }
                            case FINISH: {
                                ((Activity) context).finish();
                                break;
                            }
                            default:
                        }
                    }
                };
                String dialogTitle = title.isEmpty() ? "Message" : title;
                // The text is markdown, shown in the dialog's markdown style.
                MarkdownView message = new MarkdownView(context);
                message.setStyle(getStyle());
                message.getStyle().apply(message);
                message.setText(text.trim());
                // The positive button is labelled with the exit behavior's name, such as FINISH.
                // Cancelling is disabled, so the dialog closes only through that button and onExit
                // always runs.
                builder.setTitle(dialogTitle)
                        .setPositiveButton(onExit.toString(), finishDialogClickListener)
                        .setCancelable(false).setView(message)
                        .create().show();
                break;
            case RATE:
                // Shown only when the count strictly exceeds atCount and no earlier answer is
                // stored: with atCount 5, a count of 5 shows nothing and a count of 6 shows the
                // prompt.
                if (navCount > atCount &&
                        !prefs.getBoolean("declined_rate_app", false) &&
                        !prefs.getBoolean("rated_app", false)) {

                    DialogInterface.OnClickListener rateDialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Hands off to MenuActionUtil; this listener itself stores no
                                    // rated flag.
                                    MenuActionUtil.mi_rateApp(context);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEUTRAL: {
                                    // Remind later
                                    prefs.edit().putInt("nav_count", 0).apply();
                                    // Also resets the count through SessionManager, whose value
                                    // the threshold check above reads.
                                    SessionManager.resetNavCount();
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    // Decline
                                    prefs.edit().putBoolean("declined_rate_app", true).apply();
                                    break;
                                }
                            }
                        }
                    };
                    String rTitle = title.isEmpty() ? MenuAction.RATE.getTitle() : title;
                    builder.setTitle(rTitle)
                            .setPositiveButton(R.string.button_rate, rateDialogClickListener)
                            .setNeutralButton(R.string.button_remind, rateDialogClickListener)
                            .setNegativeButton(R.string.button_decline, rateDialogClickListener)
                            .setCancelable(false).setMessage(text.trim())
                            .create().show();
                }
                break;

            case SHARE:
                // Uses the same gate as RATE, but checks the share flags.
                if (navCount > atCount &&
                        !prefs.getBoolean("declined_share_app", false) &&
                        !prefs.getBoolean("shared_app", false)) {

                    DialogInterface.OnClickListener shareDialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The shared flag is written before the share is launched, so
                                    // the prompt does not return even if the user abandons the
                                    // share.
                                    prefs.edit().putBoolean("shared_app", true).apply();
                                    // The share content is the ShareIntentNode passed to
                                    // showDialog, which is null when execute was given null.
                                    MenuActionUtil.mi_share(context, (MenuItem) null,shareIntentNode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEUTRAL: {
                                    // Remind later
                                    prefs.edit().putInt("nav_count", 0).apply();
                                    SessionManager.resetNavCount();
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    // Decline
                                    prefs.edit().putBoolean("declined_share_app", true).apply();
                                    break;
                                }
                            }
                        }
                    };
                    String sTitle = title.isEmpty() ? MenuAction.SHARE.getTitle() : title;
                    builder.setTitle(sTitle)
                            .setPositiveButton(R.string.button_share, shareDialogClickListener)
                            .setNeutralButton(R.string.button_remind, shareDialogClickListener)
                            .setNegativeButton(R.string.button_decline, shareDialogClickListener)
                            .setCancelable(false).setMessage(text.trim())
                            .create().show();
                }
                break;
        }
    }

    /**
     * Decides from mode whether to show the dialog, then stores a marker: ALWAYS stores date 0,
     * ONCE stores -1 and DAILY stores today's day number, each together with this node's id.
     */
    public void execute(Context context, @Nullable ShareIntentNode shareIntentNode) {
        int nodeDate = 0;
        switch (mode) {
            case ALWAYS: {
                showDialog(context, shareIntentNode);
                break;
            }
            case ONCE: {
                nodeDate=-1;
                // Shows when the config's date is 0 or its stored id differs from this id ignoring
                // case; a null id never matches, so a dialog without an id always shows.
                if (Constants.mConfig.mMsgNodeDate==0 || !Constants.mConfig.mMsgNodeId.equalsIgnoreCase(id)) {
                    // show only once per message id
                    showDialog(context, shareIntentNode);
                }
                break;
            }
            case DAILY: {
                // Counts whole days since the epoch in UTC: 1,728,000,000 ms gives 1,728,000 s,
                // then 28,800 min, then 480 h, which is day 20.
                nodeDate=(int)(System.currentTimeMillis()/1000/60/60/24);

                // The comparison is strict: with stored day 19 and today 20 the dialog shows, but
                // a second call on day 20 shows nothing.
                if (Constants.mConfig.mMsgNodeDate<nodeDate) {
                    // Show message once per day
                    showDialog(context, shareIntentNode);
                }
                break;
            }
        }
        // Written whether or not the dialog was shown, so the stored marker reflects the last
        // execute call, not the last display.
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putInt("msg_node_date", nodeDate)
                .putString("msg_node_id",this.id)
                .apply();
    }

    public DialogAction getAction() {
        return action;
    }

    /**
     * Looks up the "md" style named by the style attribute, passing "message" as the third
     * argument; a missing style attribute is passed as null.
     */
    public MarkdownStyle getStyle() {
        return (MarkdownStyle)Stylesheet.getStyle("md",style,"message");
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public enum DialogAction {
        UPDATE,
        VIEW,
        RATE,
        SHARE
    }

    public enum ExitBehavior {
        FINISH,
        CONTINUE
    }

    /**
     * Read by execute: ALWAYS shows on every call, ONCE shows per id, and DAILY shows once per day
     * number.
     */
    public enum DisplayMode {
        ALWAYS,
        ONCE,
        DAILY
    }
}
