package com.fenlaria.smsserver;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.fenlaria.mms.MmsConfig;
import com.fenlaria.mms.R;
import com.fenlaria.smscomm.AttachmentPacket;
import com.fenlaria.smscomm.CommandPacket;
import com.fenlaria.smscomm.ContactPacket;
import com.fenlaria.smscomm.ConversationDeletePacket;
import com.fenlaria.smscomm.ConversationInfo;
import com.fenlaria.smscomm.ConversationPacket;
import com.fenlaria.smscomm.ConversationReadPacket;
import com.fenlaria.smscomm.ConversationsRequestPacket;
import com.fenlaria.smscomm.DeleteDraftPacket;
import com.fenlaria.smscomm.DeleteMessagePacket;
import com.fenlaria.smscomm.MessagesRequestPacket;
import com.fenlaria.smscomm.Packet;
import com.fenlaria.smscomm.PhoneInfoPacket;
import com.fenlaria.smscomm.PhoneStatusPacket;
import com.fenlaria.smscomm.SaveDraftPacket;
import com.fenlaria.smscomm.SmsComm;
import com.fenlaria.smscomm.TextMessage;
import com.fenlaria.smscomm.TextPacket;
import com.fenlaria.smscomm.UnseenMessageList;
import com.fenlaria.smscomm.UnseenMessagesPacket;
import com.fenlaria.util.battery.BatteryInfo;
import com.fenlaria.util.battery.BatteryReceiver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Foreground service that keeps the phone's conversations, messages, contacts and status in step
 * with a device connected over Bluetooth. Its work is split between a polling loop thread, a
 * single worker thread and the main thread.
 */
public class MainService extends Service
{
    public static final int MAX_SMS_MESSAGE_LEN = 160;
    private static final String TAG = "MainService";
    private static final int CONVERSATION_UPDATE_COUNT = 20;
    private static final int NOTIFICATION_ID = 1;

    private static MainService sSingleton;

    private ContactsMonitor mContactsMonitor;
    private MmsMonitor mMmsMonitor;
    private OnConnectionChangedListener mStatusListener;
    private volatile Thread mThread;
    private BluetoothComm mChatService;
    private ConversationList mConversationList;
    private ContactList mContactList;
    private UnseenMessageList mUnseenMessageList;
    private RecentMessageList mRecentMessages;
    private BatteryInfo mBatteryInfo;
    private BatteryReceiver mBatteryReceiver;
    private boolean mAllContactsSent;
    private boolean mContactsDirty;
    private boolean mUnseenMessageListDirty;
    private ExecutorService mExecutor;
    private String mConnectedDeviceName;
    private SmsUtil.ConversationKiller mConversationKiller;
    private Handler mHandler;

    private long mLastMessageThreadId;
    private int mLastMessageOffset;
    private int mLastMessageCount;

    private final IBinder mBinder = new LocalBinder();

    // Return the service instance
    public static MainService getInstance()
    {
        return sSingleton;
    }

    /**
     * Interface to communicate connection status to someone outside the service.
     */
    public interface OnConnectionChangedListener
    {
        public void onConnected();
        public void onDisconnected();
    }

    public boolean bluetoothConnected()
    {
        // State 2 means connected
        return (mChatService != null && mChatService.getState() == BluetoothComm.STATE_CONNECTED);
    }

    public String getConnectedDeviceName()
    {
        return mConnectedDeviceName;
    }

    private void setupBatteryMonitor()
    {
        mBatteryInfo = new BatteryInfo();
        mBatteryReceiver = new BatteryReceiver(mBatteryInfo);
        mBatteryReceiver.start(this);
    }

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder
    {
        public MainService getService()
        {
            // Return this instance of MainService so clients can call public methods
            return MainService.this;
        }
    }

    // Puts the service in the foreground with a notification showing the connection status,
    // so the OS does not kill it.
    private void showForegroundNotification()
    {
        Intent notificationIntent = new Intent(getApplicationContext(), com.fenlaria.mms.ui.ConversationList.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT reuses the same PendingIntent when the notification is rebuilt on
        // connect and disconnect.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String message;

        if (bluetoothConnected() && mConnectedDeviceName != null) {
            message = String.format(getString(R.string.connected_to), mConnectedDeviceName);
        } else {
            message = getString(R.string.not_connected);
        }

        Notification notification = new Notification.Builder(getApplicationContext())
                .setContentTitle(getString(R.string.app_label_no_tm))
                .setContentText(message)
                .setSmallIcon(R.drawable.notification_icon)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent).getNotification();

        // Calling again with the same id replaces the text of the existing foreground
        // notification.
        startForeground(NOTIFICATION_ID, notification);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set first, so getInstance returns this service from here until onDestroy clears it. It
        // is null outside that span.
        sSingleton = this;
        Log.i(TAG, "onCreate");

        // Initialize our utility classes
        mConversationList = new ConversationList(this);
        mContactList = new ContactList();
        mUnseenMessageList = new UnseenMessageList();
        mRecentMessages = new RecentMessageList(this);

        SmsUtil.setContext(this);

        // If there is no Bluetooth, we can't operate.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter, the service stops itself and none of the monitors, the worker or the
        // loop thread are created.
        if (bluetoothAdapter == null)
        {
            stopSelf();
        }
        else
        {
            showForegroundNotification();
            setupBatteryMonitor();
            mMmsMonitor = new MmsMonitor(this);
            mMmsMonitor.startMmsMonitoring();
            mContactsMonitor = new ContactsMonitor(this);
            mContactsMonitor.startMonitoring();
            mHandler = new Handler();
            mConversationKiller = new SmsUtil.ConversationKiller(this);

            mLastMessageThreadId = 0;
            mLastMessageOffset = 0;
            mLastMessageCount = 0;

            if (mExecutor == null)
            {
                // A single worker thread runs every queued task one at a time in submission order,
                // so packet handling, contact sends and change checks never overlap with each
                // other.
                mExecutor = Executors.newSingleThreadExecutor();
            }

            mThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    serviceLoop();
                }
            });
            mThread.setName("MainService");
            mThread.start();
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.i(TAG, "onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.i(TAG, "onUnbind");
        // Returning false means onRebind is not called for later binds.
        return false;
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        // The executor is shut down and cleared first, so safeExecute accepts no new work while
        // the loop thread and monitors are being stopped. A task already running gets up to 5 s
        // to end before the lists it uses are cleared.
        ExecutorService executor = mExecutor;
        if (executor != null)
        {
            executor.shutdownNow();
            mExecutor = null;
            try
            {
                executor.awaitTermination(5, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
            }
        }
        closeServiceThread();
        // Without a Bluetooth adapter, onCreate created no monitors and no battery receiver.
        if (mContactsMonitor != null)
        {
            mContactsMonitor.stopMonitoring();
            mMmsMonitor.stopMmsMonitoring();
        }
        if (mChatService != null)
        {
            mChatService.closeConnections();
        }
        if (mBatteryReceiver != null)
        {
            mBatteryReceiver.stop(this);
        }

        mConversationList = null;
        mContactList = null;
        mUnseenMessageList = null;
        mRecentMessages = null;

        // The static context and instance are cleared last, after the loop thread has been joined.
        SmsUtil.setContext(null);

        sSingleton = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        Log.i(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * This is our catch-all background loop.  Most of the bluetooth listening takes place elsewhere, this thread
     * is here to monitor for updates, maintain connections, etc.
     */
    private void serviceLoop()
    {
        int lastLevel = 0;
        int lastStatus = 0;
        boolean lastDefaultSmsAppStatus = true;

        // Initialize/preload anything we need
        synchronized (mConversationList)
        {
            mConversationList.loadAllConversations();
        }

        synchronized (mContactList)
        {
            mContactList.loadAll(this);
        }

        mRecentMessages.loadAllRecentMessages();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean lastBluetoothState = bluetoothAdapter.isEnabled();

        // See if we need to prompt the user to turn on bluetooth
        if (!lastBluetoothState)
        {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(enableIntent);
        }
        else if (mChatService == null)
        {
            setupChat();
            mChatService.start();
        }

        while (mThread != null)
        {
            // If bluetooth has been turned on or off, we need to act accordingly
            if (lastBluetoothState && !bluetoothAdapter.isEnabled())
            {
                // The user turned bluetooth off, which we don't really support.
                lastBluetoothState = false;
            }
            else if (!lastBluetoothState && bluetoothAdapter.isEnabled())
            {
                // User turned it back on, go ahead...
                lastBluetoothState = true;
                if (mChatService != null)
                {
                    // State 0 means idle
                    if (mChatService.getState() == BluetoothComm.STATE_NONE)
                    {
                        mChatService.start();
                    }
                }
                else
                {
                    setupChat();
                    mChatService.start();
                }
            }

            if (bluetoothConnected())
            {
                // If the contact list hasn't finished being sent, don't hit the SMS database
                // it's wasted effort until we can create the conversation list and send it.
                if (mAllContactsSent)
                {
                    int newLevel = mBatteryInfo.getLevel();
                    int newStatus = mBatteryInfo.getStatus();
                    boolean newDefaultSmsAppStatus = MmsConfig.isSmsEnabled(this);

                    // Status is sent only when something changed since the last send, not on every
                    // 10 ms pass.
                    if (lastLevel != newLevel || lastStatus != newStatus ||
                        lastDefaultSmsAppStatus != newDefaultSmsAppStatus)
                    {
                        final int level = newLevel;
                        final int status = newStatus;
                        final boolean defaultSmsAppStatus = newDefaultSmsAppStatus;

                        lastLevel = newLevel;
                        lastStatus = newStatus;
                        lastDefaultSmsAppStatus = newDefaultSmsAppStatus;

                        safeExecute(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            PhoneStatusPacket packet =
                                                    new PhoneStatusPacket(level, status, defaultSmsAppStatus);
                                            mChatService.sendPacket(packet);
                                        }
                                    });
                    }

                    if (mContactsDirty)
                    {
                        // The flag is lowered before the send is queued, so the loop skips further
                        // updates until the worker has sent the whole contact list and raised it
                        // again.
                        mAllContactsSent = false;
                        mContactsDirty = false;
                        safeExecute(new Runnable() {
                            @Override
                            public void run() {
                                sendContactList();
                                mAllContactsSent = true;
                            }
                        });
                    }

                    if (mUnseenMessageListDirty)
                    {
                        mUnseenMessageListDirty = false;
                        synchronized (mUnseenMessageList)
                        {
                            // The packet is built and sent under the lock on this loop thread, so
                            // the list cannot be refilled while it is being serialized.
                            Packet packet = new UnseenMessagesPacket(mUnseenMessageList);
                            mChatService.sendPacket(packet);
                        }
                    }
                }
            }
            else
            {
                // Disconnected make sure we start over when we re-connect.
                lastLevel = 0;
                lastDefaultSmsAppStatus = true;
            }

            try
            {
                // Polls about 100 times a second. An interrupt is ignored; only closeServiceThread
                // ends the loop.
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    // Create the bluetooth communication object with its connection and packet listeners
    private void setupChat()
    {
        mChatService = new BluetoothComm(new OnConnectionChangedListener()
        {
            @Override
            public void onConnected()
            {
                // Connection callbacks arrive from the Bluetooth side and are moved onto the
                // Handler created in onCreate, which runs on the main thread, because they show
                // Toasts and update the foreground notification.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handleConnected();
                    }
                });
            }

            @Override
            public void onDisconnected()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handleDisconnected();
                    }
                });
            }
        }, new OnPacketReceivedListener()
        {
            @Override
            public void onPacketReceived(final Packet packet)
            {
                // Packet handling is moved off the receiving thread onto the single worker, so
                // replies are sent one request at a time and in order of arrival.
                safeExecute(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    handlePacket(packet);
                                }
                            });
            }
        });
    }

    void handleConnected()
    {
        mConnectedDeviceName = mChatService.getRemoteDeviceName();

        if (mConnectedDeviceName != null)
        {
            String message = String.format(getString(R.string.connected_to), mConnectedDeviceName);
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }

        // Force a new notification
        showForegroundNotification();

        OnConnectionChangedListener listener = mStatusListener;
        if (listener != null)
        {
            listener.onConnected();
        }

        // Hey, a new connection, let's send him some stuff.
        mAllContactsSent = false;
        mContactsDirty = false;
        mUnseenMessageListDirty = true;
    }

    void handleDisconnected()
    {
        if (mConnectedDeviceName != null)
        {
            String message = String.format(getString(R.string.disconnected_from), mConnectedDeviceName);
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            mConnectedDeviceName = null;
        }

        OnConnectionChangedListener listener = mStatusListener;
        if (listener != null)
        {
            listener.onDisconnected();
        }

        // Force a new notification
        showForegroundNotification();

        mAllContactsSent = false;
    }

    // Stop the thread...
    private void closeServiceThread()
    {
        if (mThread != null)
        {
            Thread oldThread = mThread;
            // Clearing the field before joining is what stops the loop, since serviceLoop runs
            // only while mThread is non-null; join then waits for the current pass and its 10 ms
            // sleep to finish.
            mThread = null;
            try
            {
                oldThread.join();
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Whenever a packet arrives, this method is called.
     *
     * @param rawPacket The new packet that just arrived.
     */
    void handlePacket(final Packet rawPacket)
    {
        long threadId;
        int messageId;
        SmsManager smsManager = SmsManager.getDefault();
        String address;
        String text;

        switch (rawPacket.getCommand())
        {
            // Text message to send
            case SmsComm.COMMAND_NEW_MESSAGE:
            {
                TextPacket textPacket = (TextPacket) rawPacket;
                TextMessage textMessage = textPacket.getTextMessage();

                address = textMessage.getThreadAddress();
                text = textMessage.getText();

                // When MmsConfig.isSmsEnabled is true the text goes through Sender; otherwise it
                // goes directly to SmsManager.
                if (MmsConfig.isSmsEnabled(this))
                {
                    Sender.sendMessage(this, address, text);
                }
                else
                {
                    // Longer texts are split into several parts.
                    if (text.length() > MAX_SMS_MESSAGE_LEN)
                    {
                        ArrayList<String> parts = smsManager.divideMessage(text);
                        smsManager.sendMultipartTextMessage(address, null, parts, null, null);
                    }
                    else
                    {
                        smsManager.sendTextMessage(address, null, text, null, null);
                    }
                }

                if (textMessage.getType() == TextMessage.MESSAGE_TYPE_INBOX)
                {
                    Log.i(TAG, "New Message");
                }
                break;
            }

            // Reset: send the contact list again
            case SmsComm.COMMAND_GET_CONTACTS:
            {
                mAllContactsSent = false;
                sendContactList();
                mAllContactsSent = true;
                break;
            }

            // Create a contact
            case SmsComm.COMMAND_CONTACT:
            {
                ContactPacket contact = (ContactPacket)rawPacket;
                createContact(contact.getName(), contact.getAddress());
                break;
            }

            // Conversations request
            case SmsComm.COMMAND_GET_CONVERSATIONS:
            {
                ConversationsRequestPacket packet = (ConversationsRequestPacket)rawPacket;
                sendConversations(packet.getCount(), packet.getOffset());
                break;
            }

            // Mark a conversation as read
            case SmsComm.COMMAND_CONVERSATION_READ:
            {
              // This and the other delete, draft and read commands are ignored without any reply
              // when isSmsEnabled is false.
              if (MmsConfig.isSmsEnabled(this))
              {
                ConversationReadPacket readPacket = (ConversationReadPacket)rawPacket;
                threadId = readPacket.getThreadId();
                com.fenlaria.mms.data.Conversation conversation =
                        com.fenlaria.mms.data.Conversation.get(this, threadId, true);
                // A conversation whose thread id is 0 is not marked as read.
                if (conversation.getThreadId() != 0)
                {
                    conversation.markAsRead();
                }
                handleUpdatedNotifications(SmsUtil.getUnseenMessages());
              }
              break;
            }

            // Delete a conversation
            case SmsComm.COMMAND_DELETE_CONVERSATION:
            {
              if (MmsConfig.isSmsEnabled(this))
              {
                ConversationDeletePacket deletePacket = (ConversationDeletePacket)rawPacket;
                threadId = deletePacket.getThreadId();
                mConversationKiller.deleteConversation(threadId);
              }
              break;
            }

            // User asked us to get messages we may be missing from the specified thread.
            case SmsComm.COMMAND_GET_MESSAGES:
            {
                MessagesRequestPacket mrPacket = (MessagesRequestPacket) rawPacket;
                // The requested window is remembered so sendThreadUpdates can resend the same
                // thread, count and offset after a change.
                mLastMessageThreadId = mrPacket.getThreadId();
                mLastMessageOffset = mrPacket.getOffset();
                mLastMessageCount = mrPacket.getCount();
                address = SmsUtil.getThreadAddress(mLastMessageThreadId);
                sendMessages(mLastMessageThreadId, mrPacket.getCount(), mrPacket.getOffset(), address);
                break;
            }

            // Delete a message
            case SmsComm.COMMAND_DELETE_MESSAGE:
              if (MmsConfig.isSmsEnabled(this))
              {
                DeleteMessagePacket delPacket = (DeleteMessagePacket)rawPacket;
                threadId = delPacket.getThreadId();
                messageId = delPacket.getMessageId();
                // The thread is refreshed only when the delete reports success.
                if (SmsUtil.deleteMessage(this, threadId, messageId))
                {
                    sendThreadUpdates(threadId);
                }
              }
              break;

            // Save a draft
            case SmsComm.COMMAND_SAVE_DRAFT:
              if (MmsConfig.isSmsEnabled(this))
              {
                SaveDraftPacket draftPacket = (SaveDraftPacket)rawPacket;
                SmsUtil.saveDraft(draftPacket.getAddress(), draftPacket.getText());
              }
              break;

            // Delete a draft
            case SmsComm.COMMAND_DELETE_DRAFT:
              if (MmsConfig.isSmsEnabled(this))
              {
                DeleteDraftPacket delPacket = (DeleteDraftPacket)rawPacket;
                threadId = delPacket.getThreadId();
                SmsUtil.forceDeleteDraft(threadId, false);
              }
                break;

            // Phone info request
            case SmsComm.COMMAND_PHONE_INFO:
            {
                String appVersion = "";
                String ourNumber = SmsUtil.getThisPhoneNumber();

                // An unknown number is sent as an empty string, and the version stays empty if the
                // package lookup fails, so the packet never carries null.
                if (ourNumber == null)
                {
                    ourNumber = "";
                }

                // Get the app version name from the package.
                try
                {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    appVersion = pInfo.versionName;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    Log.e(TAG, e.getMessage());
                }

                PhoneInfoPacket pkt = new PhoneInfoPacket(SmsComm.COMPATIBILITY_VERSION, appVersion, ourNumber);
                mChatService.sendPacket(pkt);
                break;
            }

            // Attachment request
            case SmsComm.COMMAND_ATTACHMENT:
            {
                AttachmentPacket attachPacket = (AttachmentPacket)rawPacket;
                sendAttachment(attachPacket.getThreadId(), attachPacket.getMessageId(), attachPacket.isThumbnail());
                break;
            }

            // Request for the unseen messages
            case SmsComm.COMMAND_UNSEEN_MESSAGES:
                // This only raises the flag. serviceLoop sends the list on its next pass, once
                // mAllContactsSent is true.
                mUnseenMessageListDirty = true;
                break;

            // Mark all conversations as seen
            case SmsComm.COMMAND_CLEAR_UNSEEN_MESSAGES:
                com.fenlaria.mms.data.Conversation.markAllConversationsAsSeen(this);
                handleUpdatedNotifications(SmsUtil.getUnseenMessages());
          break;
        }
    }

    /**
     * Sends contact list to the bluetooth-connected device.
     */
    void sendContactList()
    {
        Log.d(TAG, "Begin send()");

        for (Contact contact : mContactList)
        {
            ContactPacket packet = contact.createContactPacket(this);
            mChatService.sendPacket(packet);
        }

        // Need a summary packet to know we are done.
        Packet packet = new CommandPacket(SmsComm.COMMAND_CONTACTS_COMPLETE);
        mChatService.sendPacket(packet);

        Log.d(TAG, "End send()");
    }

    /**
     * Send an attachment to the phone.
     *
     * @param threadId  The thread of the message.
     * @param id        The attachment id.
     * @param thumbnail True if we are requesting the thumbnail size.
     */
    private void sendAttachment(long threadId, int id, final boolean thumbnail)
    {
        byte[] buffer = SmsUtil.getMmsImage(id, thumbnail);
        int length = buffer != null ? buffer.length : 0;

        // Split the image into numbered parts; an empty packet tells the other side there is no image.
        if (length > 0)
        {
            // Rounds up to whole parts. With a part size of 1000 and 2500 bytes, this gives 3
            // parts of 1000, 1000 and 500 bytes, numbered 1 to 3.
            int partCount = (length + (AttachmentPacket.maxPartSize() - 1)) / AttachmentPacket.maxPartSize();
            for (int part = 1; part <= partCount; part++)
            {
                int index = (part - 1) * AttachmentPacket.maxPartSize();
                int batchLen = length - index;
                int actualLen = Math.min(AttachmentPacket.maxPartSize(), batchLen);
                byte[] partBuffer = new byte[actualLen];

                System.arraycopy(buffer, index, partBuffer, 0, actualLen);

                AttachmentPacket packet = new AttachmentPacket(threadId, id, part, partCount, thumbnail, partBuffer);

                mChatService.sendPacket(packet);
            }
        }
        else
        {
            // Part 0 of 0 with no data marks a missing image. The thumbnail flag is always true
            // here, whatever was requested.
            AttachmentPacket packet = new AttachmentPacket(threadId, id, 0, 0, true, null);
            mChatService.sendPacket(packet);
        }
    }

    public void handleContentChange()
    {
        if (mMmsMonitor != null)
        {
            mMmsMonitor.updateNow();
        }
    }

    /**
     * Add a contact to the system contacts.
     *
     * @param name    The new contact name
     * @param address The phone number or email that reaches the user.
     */
    private void createContact(String name, String address)
    {
        // Null or empty names and null addresses are ignored. The address must be either a phone
        // number or an email address, otherwise nothing is inserted.
        if (name == null || name.isEmpty() || address == null)
        {
            return;
        }

        // Need to know phone number or email address
        String number = null;
        String email = null;

        if (Telephony.Mms.isPhoneNumber(address))
        {
            number = address;
        }
        else if (Telephony.Mms.isEmailAddress(address))
        {
            email = address;
        }
        else
        {
            return;
        }

        Log.w(TAG, "Adding contact " + name + " " + address);
        // Set before the insert, so it is already in place when the contacts change caused by the
        // insert is observed.
        mContactsMonitor.setSelfChange(true);
        SmsUtil.insertContact(this, name, number, email);
    }

    /**
     * Helper function to put a runnable on the ui thread.
     *
     * @param runnable The runnable to post.
     */
    private void runOnUiThread(Runnable runnable)
    {
        mHandler.post(runnable);
    }

    public ConversationList getConversationList()
    {
        return mConversationList;
    }

    public void dumpConversations()
    {
        Log.i(TAG, "dumpConversations");

        // Logs only the sub-list for count 2 and offset 0 and sends nothing.
        List<Conversation> subList = mConversationList.getSubList(2, 0);

        int count = 0;

        for (ConversationInfo c : subList)
        {
            List<TextMessage> texts = SmsUtil.getThreadMessages(c.getId(), -1, c.getAddress());

            Log.i(TAG, "Thread: " + c.getId() + "  " + texts.size() + " messages" +
                    "  Read: " + c.getRead() + "  " + SmsUtil.formatTimeStampString(c.getDate(), true) +
                    "  Recipients: " + c.getAddress() + "  Text: " + c.getText());
            count += texts.size();
        }

        Log.i(TAG, subList.size() + " conversations, " + count + " messages.");
    }

    /**
     * Get the conversation history and send it to the client.
     *
     * @param count  the number of conversations to send.
     * @param offset the first conversation to send.
     */
    private void sendConversations(int count, int offset)
    {
        Log.i(TAG, "Begin sendConversations");
        // The lock is held for the whole send so the list cannot change between entries. The end
        // packet is sent even when the sub-list is null, so the remote always gets a terminator.
        synchronized (mConversationList)
        {
            // A negative count means every conversation in the list.
            if (count < 0)
            {
                count = mConversationList.size();
            }

            List<Conversation> subList = mConversationList.getSubList(count, offset);
            if (subList != null)
            {
                for (Conversation conversation : subList)
                {
                    // Send conversation to the remote device.
                    sendConversation(conversation);
                }
            }
        }
        // Tell the remote device the conversations are done
        Packet packet = new CommandPacket(SmsComm.COMMAND_CONVERSATIONS_COMPLETE);
        mChatService.sendPacket(packet);
        Log.i(TAG, "End sendConversations");
    }

    /**
     * Send messages for the specified thread.
     *
     * @param threadId The thread.
     * @param count    The number of messages we want.
     * @param offset   The first message we want.
     * @param recipientsText The string formatted list of contacts with a message.
     */
    private void sendMessages(long threadId, int count, int offset, String recipientsText)
    {
        Log.i(TAG, "Begin sendMessages");

        List<TextMessage> messages = SmsUtil.getThreadMessages(threadId, count, offset, recipientsText);

        // Start of the message list
        Packet packet = new CommandPacket(SmsComm.COMMAND_MESSAGES_BEGIN);
        mChatService.sendPacket(packet);

        if (messages != null)
        {
            for (TextMessage message : messages)
            {
                sendMessage(message, SmsComm.COMMAND_MESSAGE);
            }
        }

        // End of the message list
        packet = new CommandPacket(SmsComm.COMMAND_MESSAGES_COMPLETE);
        mChatService.sendPacket(packet);

        Log.i(TAG, "End sendMessages");
    }

    /**
     * Send a single message to the remote device.
     *
     * @param message The message object.
     * @param command The packet command to send it with.
     */
    private boolean sendMessage(TextMessage message, int command)
    {
        TextPacket packet = new TextPacket(command, message);
        return mChatService.sendPacket(packet);
    }

    /**
     * Send a conversation to the remote device.
     *
     * @param conversation The conversation to send.
     */
    private boolean sendConversation(Conversation conversation)
    {
        boolean success = false;

        if (bluetoothConnected())
        {
            ConversationPacket packet = new ConversationPacket(conversation);
            if (mChatService.sendPacket(packet))
            {
                // Dirty is cleared only after a successful send, so failed conversations are
                // picked up again by checkForChangesWorker.
                conversation.setDirty(false);
                success = true;
            }
        }

        return success;
    }

    /**
     * Send a conversation deleted notice. We do this if we notice the conversation has been
     * deleted.
     *
     * @param threadId The id of the conversation that was deleted.
     */
    private boolean sendConversationDeleted(long threadId)
    {
        boolean success = false;
        if (bluetoothConnected())
        {
            ConversationDeletePacket packet = new ConversationDeletePacket(threadId);
            success = mChatService.sendPacket(packet);
        }
        return success;
    }

    /**
     * Tell the connected device that a message has been deleted.
     *
     * @param threadId  The id of the thread the message was deleted from.
     * @param messageId The message id of the deleted message.
     */
    public void sendMessageDeleted(final long threadId, final int messageId)
    {
        safeExecute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The connection is checked when the task runs on the worker, not when
                            // it is queued.
                            if (bluetoothConnected())
                            {
                                DeleteMessagePacket packet = new DeleteMessagePacket(threadId, messageId);
                                mChatService.sendPacket(packet);
                            }
                        }
                    });
    }

    /**
     * Send any new messages that have come in.
     */
    public void sendAllNewMessages()
    {
        if (bluetoothConnected())
        {
            // Send each message to the host.  They may accept them independently.
            for (RecentMessage message : mRecentMessages)
            {
                if (message.isDirty())
                {
                    // If sending failed, the message stays dirty so it can be sent again.
                    if (sendMessage(message, SmsComm.COMMAND_NEW_MESSAGE))
                    {
                        // Mark it as sent
                        message.setDirty(false);
                    }
                }
            }
        }
    }

    /**
     * Schedule a check for changes in a thread. This may take a while and we don't want
     * to stall the ui thread.
     */
    public void checkForChanges()
    {
        safeExecute(new Runnable()
        {
            @Override
            public void run()
            {
                checkForChangesWorker();
            }
        });
    }

    /**
     * User modified the contacts, so we need to handle all that work in our own thread, not in
     * the app's thread.
     */
    public void handleUpdatedContacts()
    {
        safeExecute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ContactList newList = new ContactList();
                            newList.loadAll(MainService.this);
                            // The new list is loaded before taking the lock, so the lock is held
                            // only for the compare and swap. Contents are replaced in place rather
                            // than by assigning a new list, because other code synchronizes on
                            // this same object.
                            synchronized (mContactList)
                            {
                                if (!newList.isEqual(mContactList))
                                {
                                    mContactList.clear();
                                    mContactList.addAll(newList);
                                    mContactsDirty = true;
                                }
                            }
                        }
                    });
    }

    public void handleUpdatedNotifications(UnseenMessageList list)
    {
        // This runs on the caller's thread. The list is refilled in place for the same locking
        // reason as the contact list, and the dirty flag is only raised on a real change.
        synchronized (mUnseenMessageList)
        {
            if (!mUnseenMessageList.isEqual(list))
            {
                mUnseenMessageList.clear();
                mUnseenMessageList.addAll(list);
                mUnseenMessageListDirty = true;
            }
        }
    }

    /**
     * Check to see if any threads have changed.  If new threads have occurred, notify the phone of this.
     * If threads have been populated with messages, notify the phone of these changes.
     */
    void checkForChangesWorker()
    {
        handleUpdatedNotifications(SmsUtil.getUnseenMessages());
        // Nothing is compared while threads are still loading. Only the newest
        // CONVERSATION_UPDATE_COUNT (20) conversations are reloaded for comparison, but the
        // deletion check covers the whole current list.
        if (!com.fenlaria.mms.data.Conversation.loadingThreads())
        {
            ConversationList newConversations = new ConversationList(this);
            newConversations.loadConversations(CONVERSATION_UPDATE_COUNT);

            // Lock the current list of conversations while we make changes
            synchronized (mConversationList)
            {
                // First look for deleted threads
                // Clean and notify for deleted conversations
                Iterator<Conversation> iter = mConversationList.iterator();

                while (iter.hasNext())
                {
                    long primaryId = iter.next().getId();
                    if (!com.fenlaria.mms.data.Conversation.isValidThreadId(primaryId))
                    {
                        // Removal goes through the iterator so the list is not modified behind the
                        // loop.
                        iter.remove();
                        if (bluetoothConnected())
                        {
                            sendConversationDeleted(primaryId);
                        }
                    }
                }

                for (Conversation conversation : newConversations)
                {
                    // Find the conversation that corresponds to this conversation
                    long primaryId = conversation.getId();
                    Conversation primaryItem = mConversationList.getConversationFromId(primaryId);

                    if (primaryItem == null || !primaryItem.isEqual(conversation))
                    {
                        // Changed or new entries are marked dirty before the merge. They stay
                        // dirty until sendConversation succeeds, so a failed send is retried on a
                        // later pass.
                        conversation.setDirty(true);
                        mConversationList.update(conversation, true);
                    }
                }

                if (bluetoothConnected())
                {
                    // Send all the dirty conversations.
                    for (Conversation conversation : mConversationList)
                    {
                        if (conversation.isDirty())
                        {
                            sendConversation(conversation);
                        }
                    }
                }
            }

            // Next, a quick check for new messages in all threads.
            if (bluetoothConnected())
            {
                RecentMessageList rml = new RecentMessageList(this);
                rml.loadAllRecentMessages();

                // A message counts as new when it is missing from the previous snapshot. The new
                // snapshot then replaces the old one, so each message is sent as new at most once
                // unless its send fails.
                for (RecentMessage message : rml)
                {
                    if (mRecentMessages.contains(message))
                    {
                        // Not a new message
                        message.setDirty(false);
                    }
                    else
                    {
                        // A new message
                        message.setDirty(true);
                    }
                }

                // Make the newest the current list
                mRecentMessages = rml;

                // Now send the new ones.
                sendAllNewMessages();
            }
        }
    }

    /**
     * Send updates for a thread that changed. Sends the new conversation list entry and,
     * if this thread's messages were last requested, those messages again.
     *
     * @param threadId The thread we want to send.
     */
    public void sendThreadUpdates(final long threadId)
    {
        // Both tasks go to the single worker in this order, so the updated conversation entry
        // reaches the remote before the resent messages. The messages use the window last
        // requested through COMMAND_GET_MESSAGES.
        sendUpdatedContent(threadId, -1);
        if (mLastMessageThreadId == threadId)
        {
            safeExecute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                String recipients = SmsUtil.getThreadAddress(threadId);
                                sendMessages(mLastMessageThreadId, mLastMessageCount, mLastMessageOffset, recipients);
                            }
                        });
        }
    }

    private void safeExecute(Runnable runnable)
    {
        // The field is read once into a local so that onDestroy clearing it cannot land between
        // the null check and the call. Once it is null, submitted work is dropped without notice.
        ExecutorService executor = mExecutor;
        if (executor != null)
        {
            executor.execute(runnable);
        }
    }

    /**
     * Reload the conversation list entry for the specified thread and send it if it changed.
     * This call reloads just a single entry in the list of all current threads.
     *
     * @param threadId  The thread that the message was sent to.
     * @param messageId The message to send as well, or a negative value for none.
     */
    void sendUpdatedContentPrivate(long threadId, int messageId)
    {
        Conversation newConversation = ConversationList.loadConversation(this, threadId);

        if (newConversation != null)
        {
            // Lock the list while we deal with it.
            synchronized (mConversationList)
            {
                // See if this conversation has already been added.
                Conversation conversation = mConversationList.getConversationFromId(threadId);
                // A new entry is appended and the list re-sorted; an existing one is updated in
                // place. Either way it is sent once marked dirty.
                if (conversation == null || !conversation.isEqual(newConversation))
                {
                    newConversation.setDirty(true);
                    if (conversation != null)
                    {
                        mConversationList.update(newConversation, true);
                    }
                    else
                    {
                        mConversationList.add(newConversation);
                        mConversationList.sort();
                    }
                    sendConversation(newConversation);
                }

                // A negative messageId, as passed by sendThreadUpdates, means only the
                // conversation entry is refreshed.
                if (messageId >= 0 && bluetoothConnected())
                {
                    // Just send the message that was referenced by the caller to avoid extra processing.
                    TextMessage message = SmsUtil.loadTextMessage(threadId, messageId);
                    if (message != null)
                    {
                        sendMessage(message, SmsComm.COMMAND_NEW_MESSAGE);
                    }
                }
            }
        }
    }

    public void sendUpdatedContent(final long threadId, final int messageId)
    {
        safeExecute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            sendUpdatedContentPrivate(threadId, messageId);
                        }
                    });
    }

    /**
     * Set the listener for connected status.
     *
     * @param listener The listener that's connected or not.
     */
    public void setStatusListener(OnConnectionChangedListener listener)
    {
        mStatusListener = listener;

        // A new listener is told the current state at once rather than waiting for the next
        // change.
        if (listener != null)
        {
            if (bluetoothConnected())
            {
                listener.onConnected();
            }
            else
            {
                listener.onDisconnected();
            }
        }
    }

    public interface OnPacketReceivedListener
    {
        void onPacketReceived(Packet packet);
    }
}
