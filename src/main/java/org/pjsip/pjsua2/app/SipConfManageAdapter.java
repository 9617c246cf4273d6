/*
 * A RecyclerView adapter that lists the members of a conference call, one row per CallParty, with
 * avatar, name, join status and mute, camera, hang-up and invite controls. Rows for other members
 * show and toggle flags stored on the CallParty and send switch requests through VoIpManager. The
 * caller's own row reads and changes local state, either from the SIP call or from the three-tee
 * room's audio and video objects. One static click listener serves every row: it finds the clicked
 * member from the view's tag and the action from the view id. The constructor must run before any
 * row is clicked, because the listener reaches the adapter and activity through static fields it
 * sets.
 */
package org.pjsip.pjsua2.app;

import event.CallMuteChangedEvent;
import app.event.ToastEvents;
import app.im.R;
import ak.im.module.ThreeTeeCall;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import display.DisplayNameUtil;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.tee3.avd.MAudio;
import cn.tee3.avd.MVideo;
import cn.tee3.avd.Room;

import com.asim.protobuf.Garderex;

import java.util.ArrayList;
import java.util.List;

public class SipConfManageAdapter extends RecyclerView.Adapter<SipConfManageAdapter.VHolder> {
    /**
     * The list is kept by reference, so removals made by the hang-up action also change the
     * caller's list. The context is cast to Activity, so passing any other Context throws
     * ClassCastException.
     */
    public SipConfManageAdapter(Context context, List<CallParty> list, boolean videoConference) {
        mContext = context;
        mList = list;
        isVideoConference = videoConference;

        // These statics are overwritten by each new adapter, so the shared listener always acts on
        // the most recently constructed adapter and its activity.
        VHolder.sAdapter = this;
        VHolder.sActivity = (Activity) mContext;
    }

    public static class VHolder extends RecyclerView.ViewHolder {
        private static String TAG = "SipConfManageAdapter.VHolder";
        private static Activity sActivity;
        private static SipConfManageAdapter sAdapter;

        private ImageView avatarImg;
        private TextView nicknameTxtView;
        private ImageView audioImg;
        private TextView audioTxtView;
        private View audioView;
        private ImageView videoImg;
        private View videoView;
        private ImageView hungupImg;
        private View hungupView;
        private TextView joinStatusTxtView;
        private View statusView;
        /**
         * Shared by all rows. It is written only when a click reaches the end of the handler, so
         * clicks that return early do not start the one-second lockout.
         */
        private static long mClickTime;
        private static View.OnClickListener mClick = view -> {
            // Example: a click handled at t=5000 ms blocks a click at 5600 (600 < 1000), while one
            // at 6100 goes through.
            if (System.currentTimeMillis() - mClickTime < 1000) {
                Log.w(TAG, "easy easy easy");
                return;
            }

            Object object = view.getTag();
            if (!(object instanceof CallParty)) {
                Log.w(TAG, "illegal object");
                return;
            }

            // Either call may be null. When both are, there is no active call to manage, so the
            // screen is closed.
            ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
            SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
            if (sipCall == null && threeTeeCall == null) {
                Log.w(TAG, "illegal state");
                if (sActivity != null) {
                    sActivity.finish();
                }
                return;
            }

            CallParty callParty = (CallParty) object;

            int id = view.getId();
            // For another member, the output-video flag is flipped first and the new value is
            // sent. For the caller, only a three-tee call changes anything, by toggling
            // publication of the local camera. With only a SIP call the caller branch just
            // refreshes.
            if (id == R.id.voip_camera_view) {
                if (!callParty.isInRoom()) {
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils.getStrByResId(R.string.not_join_conf_op_invalid)));
                    return;
                }

                if (!callParty.isCaller) {
                    callParty.setOutVideo(!callParty.isOutVideo());
                    VoIpManager.getInstance().ctrlConferenceMemberVideoOutputSwitch(callParty.getName(), callParty.isOutVideo());
                } else {
                    // The video object is resolved from the cached video, then the cached room,
                    // then a room obtained by id. An obtained room is stored on the call so later
                    // lookups reuse it. If no room can be obtained, the handler returns with no
                    // refresh and no timestamp update.
                    if (threeTeeCall != null) {
                        MVideo video = null;
                        if (threeTeeCall.getVideo() != null) {
                            video = threeTeeCall.getVideo();
                        } else {
                            Room room = null;
                            if (threeTeeCall.getRoom() != null) {
                                room = threeTeeCall.getRoom();
                            } else {
                                room = Room.obtain(threeTeeCall.getRoomId());
                                if (room == null) {
                                    Log.w(TAG, "can't get room finish");
                                    return;
                                }
                                threeTeeCall.setRoom(room);
                            }
                            video = MVideo.getVideo(room);
                        }
                        if (video.ispublishedLocalCamera()) {
                            video.unpublishLocalCamera();
                        } else {
                            video.publishLocalCamera(N2MSetting.getInstance().getCurrCameraType());
                        }
                    }
                }
                // Rebinding every row makes the icons reread the state that was just changed.
                sAdapter.notifyDataSetChanged();
            } else if (id == R.id.voip_mute_view) {
                if (!callParty.isInRoom()) {
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils.getStrByResId(R.string.not_join_conf_op_invalid)));
                    return;
                }

                // For another member, the output-audio flag is flipped and the new value is sent.
                // For the caller, a SIP call is told through a CallMuteChangedEvent, and a
                // three-tee call has its microphone mute toggled. If both calls exist, both
                // happen.
                if (!callParty.isCaller()) {
                    callParty.setOutAudio(!callParty.isOutAudio());
                    VoIpManager.getInstance().ctrlConferenceMemberAudioOutputSwitch(callParty.getName(), callParty.isOutAudio());
                } else {
                    if (sipCall != null) {
                        EventBusUtils.sendEvent(new CallMuteChangedEvent());
                    }

                    if (threeTeeCall != null) {
                        MAudio audio = null;
                        if (threeTeeCall.getAudio() != null) {
                            audio = threeTeeCall.getAudio();
                        } else {
                            Room room = null;
                            if (threeTeeCall.getRoom() != null) {
                                room = threeTeeCall.getRoom();
                            } else {
                                room = Room.obtain(threeTeeCall.getRoomId());
                                if (room == null) {
                                    Log.w(TAG, "can't get room finish");
                                    return;
                                }
                                threeTeeCall.setRoom(room);
                            }
                            audio = MAudio.getAudio(room);
                        }
                        if (!audio.ismuteMicrophone()) {
                            audio.muteMicrophone();
                        } else {
                            audio.unmuteMicrophone();
                        }
                    }
                }
                sAdapter.notifyDataSetChanged();
            } else if (id == R.id.voip_hungup_view) {
                // 判断当前挂断操作成员是否为发起者
                String scn = null;
                // scn identifies the conference for the events and list updates below. It is the
                // three-tee room id when that call exists, otherwise the SIP call's akeyCallId.
                boolean itsOwner = false;
                {
                    ThreeTeeCall threeTeeCall1 = VoIpManager.getInstance().getCurrentThreeTeeCall();
                    if (threeTeeCall1 != null) {
                        scn = threeTeeCall1.getRoomId();
                        String caller = threeTeeCall1.getCaller();
                        itsOwner = caller.equals(callParty.name);
                    } else if (sipCall != null) {
                        scn = sipCall.akeyCallId;
                        itsOwner = sipCall.getCallUsername().equals(callParty.name);
                    }
                }

                // Hanging up the owner closes the screen and posts a call event instead of
                // kicking. For any other member, the row is removed locally before the leave
                // update and the kick request are sent.
                if (itsOwner) {
                    sActivity.finish();
                    EventBusUtils.sendEvent(new AKSipCallEvent(3, scn, "kick-owner"));
                    return;
                } else {
                    // This removes the member from the list shared with whoever built the adapter,
                    // so the row disappears before the server confirms the kick.
                    sAdapter.mList.remove(callParty);
                    sAdapter.notifyDataSetChanged();

                    VoIpManager.getInstance().updateConferenceList(scn, callParty.name,
                            Garderex.McuActionType.Leave);
                    VoIpManager.getInstance().kickMemberFormSipConference(callParty.name);
                }
            } else if (id == R.id.voip_join_status_view) {
                if (callParty.isCaller()) {
                    Log.w(TAG, "is caller");
                    return;
                }

                if (callParty.isInRoom()) {
                    Log.w(TAG, "is in room");
                    return;
                }

                ThreeTeeCall threeTeeCall1 = VoIpManager.getInstance().getCurrentThreeTeeCall();
                if (threeTeeCall1 != null) {
                    // The invite method takes a list, so a single-member list is built for this
                    // one member.
                    ArrayList<String> arrayList = new ArrayList<>(1);
                    arrayList.add(callParty.getName());
                    VoIpManager.getInstance().inviteNewMemberIntoSipCallConference(arrayList, threeTeeCall1.getSimpleName());

                    // The member's nick is formatted into the invite-sent message and shown as a
                    // toast.
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(String.format(StringUtils.getStrByResId(R.string.had_send_invite), callParty.getNick())));
                } else if (sipCall != null) {
                    ArrayList<String> arrayList = new ArrayList<>(1);
                    arrayList.add(callParty.getName());
                    VoIpManager.getInstance().inviteNewMemberIntoSipCallConference(arrayList, sipCall.simpleGroupName);

                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(String.format(StringUtils.getStrByResId(R.string.had_send_invite), callParty.getNick())));
                } else {
                    Log.w(TAG, "empty call");
                }
            }

            // Reached only by the camera, mute, non-owner hang-up and invite paths that run to
            // completion.
            mClickTime = System.currentTimeMillis();
        };

        /**
         * Looks up the row's views and attaches the shared listener to the four clickable areas.
         * Which member a click belongs to is set later, through the tags assigned in
         * onBindViewHolder.
         */
        public VHolder(View rootView) {
            super(rootView);

            this.audioView = rootView.findViewById(R.id.voip_mute_view);
            this.videoView = rootView.findViewById(R.id.voip_camera_view);
            this.hungupView = rootView.findViewById(R.id.voip_hungup_view);
            this.statusView = rootView.findViewById(R.id.voip_join_status_view);

            this.avatarImg = (ImageView) rootView.findViewById(R.id.iv_avatar);
            this.nicknameTxtView = (TextView) rootView.findViewById(R.id.tv_nickname);

            this.audioImg = (ImageView) rootView.findViewById(R.id.btn_mute);
            this.audioTxtView = (TextView) rootView.findViewById(R.id.mute_title_tv);

            this.videoImg = (ImageView) rootView.findViewById(R.id.btn_video);

            this.hungupImg = (ImageView) rootView.findViewById(R.id.btn_hungup);

            audioView.setOnClickListener(mClick);
            videoView.setOnClickListener(mClick);
            hungupView.setOnClickListener(mClick);
            statusView.setOnClickListener(mClick);

            this.joinStatusTxtView = (TextView) rootView.findViewById(R.id.tv_voip_join_status);
        }
    }

    /**
     * May be null, in which case getItemCount reports zero rows.
     */
    private List<CallParty> mList;
    private Context mContext;
    private String TAG = "SipConfManageAdapter";
    private boolean isVideoConference;

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public void onBindViewHolder(VHolder holder, int position) {
        CallParty callParty = mList.get(position);

        // For another member, the mute icon is selected when output audio is off. The label then
        // offers the opposite action, and the camera icon is selected when output video is on.
        if (!callParty.isCaller) {
            holder.audioImg.setSelected(!callParty.isOutAudio());
            holder.audioTxtView.setText(mContext.getString(callParty.isOutAudio() ? R.string.voip_mute : R.string.voip_cancel_mute));

            holder.videoImg.setSelected(callParty.isOutVideo());
        } else {
            ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
            SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
            // For the caller's row, a SIP call takes precedence and sets only the mute icon from
            // its local mute state. Otherwise the three-tee room's microphone and camera state
            // drive both icons.
            if (sipCall != null) {
                holder.audioImg.setSelected(sipCall.isLocalMute());
            } else if (threeTeeCall != null) {
                // The audio and video objects are found the same way as in the click handler,
                // caching an obtained room on the call. Returning here skips the rest of the
                // binding for this row.
                MAudio audio = null;
                if (threeTeeCall.getAudio() != null) {
                    audio = threeTeeCall.getAudio();
                } else {
                    Room room = null;
                    if (threeTeeCall.getRoom() != null) {
                        room = threeTeeCall.getRoom();
                    } else {
                        room = Room.obtain(threeTeeCall.getRoomId());
                        if (room == null) {
                            Log.w(TAG, "can't get room finish");
                            return;
                        }
                        threeTeeCall.setRoom(room);
                    }
                    audio = MAudio.getAudio(room);
                }
                holder.audioImg.setSelected(audio.ismuteMicrophone());

                MVideo video = null;
                if (threeTeeCall.getVideo() != null) {
                    video = threeTeeCall.getVideo();
                } else {
                    Room room = null;
                    if (threeTeeCall.getRoom() != null) {
                        room = threeTeeCall.getRoom();
                    } else {
                        room = Room.obtain(threeTeeCall.getRoomId());
                        if (room == null) {
                            Log.w(TAG, "can't get room finish");
                            return;
                        }
                        threeTeeCall.setRoom(room);
                    }
                    video = MVideo.getVideo(room);
                }
                holder.videoImg.setSelected(video.ispublishedLocalCamera());
            }
        }

        // This join-status text and color are set again by the caller/non-caller block at the end
        // of the method, which decides the final look.
        if (callParty.isInRoom()) {
            holder.joinStatusTxtView.setText(ResourceUtils.getString(mContext, R.string.had_join_conf));
            GardeRexUtils.setTextColor(holder.joinStatusTxtView, R.color.lightgray);
        } else {
            holder.joinStatusTxtView.setText(ResourceUtils.getString(mContext, R.string.not_join_conf_click_invite));
            GardeRexUtils.setTextColor(holder.joinStatusTxtView, R.color.blackish_green);
        }

        User user = UserManager.getInstance().getUserInfoByName(callParty.getName());
        // Tags are reassigned on every bind because holders are recycled. Without this, the shared
        // listener would act on whichever member the view last showed.
        holder.audioView.setTag(callParty);

        // The camera control is shown only in video conferences and is removed from the layout
        // otherwise.
        if (isVideoConference) {
            holder.videoView.setVisibility(View.VISIBLE);
        } else {
            holder.videoView.setVisibility(View.GONE);
        }
        holder.videoView.setTag(callParty);

        holder.hungupView.setTag(callParty);
        holder.statusView.setTag(callParty);

        // The display name, with organisation, comes from the user record looked up by the
        // member's name.
        holder.nicknameTxtView.setText(DisplayNameUtil.getUserDisplayNameWithOrg(user));
        GlideImageManager.getInstance().displayUserAvatar(user.getName(), holder.avatarImg);

        // The caller's row is highlighted and labelled as the launcher whether or not it is in the
        // room. Other rows show joined or click-to-invite from the in-room flag.
        if (callParty.isCaller()) {
            GardeRexUtils.setTextColor(holder.nicknameTxtView, R.color.main_green);
            holder.joinStatusTxtView.setText(ResourceUtils.getString(mContext, R.string.video_conf_launcher));
            GardeRexUtils.setTextColor(holder.joinStatusTxtView, R.color.blackish_green);
        } else {
            GardeRexUtils.setTextColor(holder.nicknameTxtView, R.color.gray);
            if (callParty.isInRoom()) {
                holder.joinStatusTxtView.setText(ResourceUtils.getString(mContext, R.string.had_join_conf));
                GardeRexUtils.setTextColor(holder.joinStatusTxtView, R.color.lightgray);
            } else {
                holder.joinStatusTxtView.setText(ResourceUtils.getString(mContext, R.string.not_join_conf_click_invite));
                GardeRexUtils.setTextColor(holder.joinStatusTxtView, R.color.blackish_green);
            }
        }
    }

    @Override
    public VHolder onCreateViewHolder(ViewGroup parent, int type) {
        // Inflates with attachToRoot false, because RecyclerView attaches the row view itself.
        return new VHolder(LayoutInflater.from(mContext).inflate(R.layout.video_conf_manage_item, parent, false));
    }
}
