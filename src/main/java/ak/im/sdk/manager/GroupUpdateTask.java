/*
 * Applies a room-update presence to an in-memory Group. Updates whose version code is not newer
 * than the group's are dropped. Otherwise each property present in the update is copied into the
 * group, a column key is recorded in a JSON array, and many changes post their own event. Tips
 * messages are generated for owner transfer, screenshot punishment and changes to the current
 * user's manager role. When the version is exactly one ahead and the list-version check passes,
 * only this group is written to the database; otherwise a full group-list sync is started.
 */
package ak.im.sdk.manager;

import app.im.ContextBroadcaster;
import app.im.R;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.User;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;

import app.event.BurnChangedEvent;
import app.event.GroupBanSpeakEvent;
import app.event.GroupInfoChangedEvent;
import app.event.GroupHolder;
import app.event.GroupInfoEvent;
import event.GroupOwnerTipsEvent;
import app.event.GroupStatusEvent;
import app.event.LevelGroupRemindInfoEvent;
import app.event.MembersVoteEvent;
import app.event.NicknameProhibitEvent;
import app.event.ProhibitInfoEvent;
import event.SignInAutoEvent;
import event.SignInMessageEvent;
import event.SignInPublicEvent;
import app.event.SignStatusEvent;

import com.asim.protobuf.Garderex;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;

import task.RecvTask;

/**
 * All inputs are fixed at construction; execute() mutates the given group object in place rather
 * than a copy.
 */
class GroupUpdateTask implements RecvTask {
	final MessageListenerManger manager;
	final Garderex.MucRoomUpdatePresenceMessage updatePresence;
	final Group group;
	final Message xmppMessage;

	GroupUpdateTask(MessageListenerManger manager, Garderex.MucRoomUpdatePresenceMessage updatePresence, Group group, Message xmppMessage) {
		this.manager = manager;
		this.updatePresence = updatePresence;
		this.group = group;
		this.xmppMessage = xmppMessage;
	}

	@Override
	public void execute() {
		// Collects the keys of the columns that changed. They are only handed to
		// updateGroupBasicInfoToDB in the incremental path; a key can appear twice, e.g. when both
		// akeyid and akeyidsearch are present.
		JSONArray ja = new JSONArray();
		long remoteVersionCode = updatePresence.getVersioncode();
		long listVersionCode = updatePresence.getListversioncode();
		Garderex.MucRoomSetPropertiesRequest mucRoomSetPropertiesRequest = updatePresence.getUpdateFields();

		Log.i("MessageListenerManger", "r-g-v-c:" + remoteVersionCode + ",list-v-c:" + listVersionCode + ",l-g-v-c:" + group.getmVersionCode());
		// Example: local code 5 with remote 5 or 4 returns here before any field is touched;
		// remote 6 proceeds.
		if (remoteVersionCode <= group.getmVersionCode()) {
			Log.w("MessageListenerManger", "illegal version code ignore");
			return;
		}

		// Changing the id also records akeyidsearchswitch, so that column is written together with
		// the new id.
		if (mucRoomSetPropertiesRequest.hasAkeyid()) {//更换了群号的
			group.setAkeyId(mucRoomSetPropertiesRequest.getAkeyid());
			ja.put("akeyid");
			ja.put("akeyidsearchswitch");
		}
		if (updatePresence.hasOwner()) {//交接了群主
			String newOwner = updatePresence.getOwner();
			// The owner may arrive as a full JID; only the text before the first "@" is kept, e.g.
			// "u1@host" becomes "u1".
			if (newOwner.contains("@")) {
				newOwner = newOwner.split("@")[0];
			}
			//取消息来源的resource部分；若就是新群主本人，则取原群主
			String oldOwner = UserManager.getStrJid(xmppMessage.getFrom()).split("/")[1];
			if (newOwner.equals(oldOwner)) {
				oldOwner = group.getOwner();
			}
			// Looked up before setOwner runs; the tips event below reads its name.
			User oldU = group.getUserByName(oldOwner);
			ja.put("owner");
			// The new owner is set before the tips message is generated, so the group passed to
			// the generator already shows the new owner while oldOwner is given separately.
			group.setOwner(newOwner);
			//新群主不再保留在管理员列表中
			group.getmGroupManagerMap().remove(newOwner);
			GroupManager.getInstance().generateTransferGroupOnwerTipsMessage(oldOwner, group);
			EventBusUtils.sendEvent(new GroupOwnerTipsEvent(oldU.getName(), newOwner, group.getSimpleName(), "core-service-sys-else-br"));
		}
		if (mucRoomSetPropertiesRequest.hasSubject()) {//更换了群名
			group.setNickName(mucRoomSetPropertiesRequest.getSubject());
			ja.put("subject");
		}
		if (mucRoomSetPropertiesRequest.hasAvatarUrl()) {
			group.setAvatarUrl(mucRoomSetPropertiesRequest.getAvatarUrl());
			ja.put("avatarUrl");
		}
		if (mucRoomSetPropertiesRequest.hasSecurity()) {
			group.setSecurity(mucRoomSetPropertiesRequest.getSecurity());
			ja.put("security");
		}
		if (mucRoomSetPropertiesRequest.hasNews()) {
			group.setNews(mucRoomSetPropertiesRequest.getNews());
			ja.put("news");
		}
		if (mucRoomSetPropertiesRequest.hasAkeyidsearch()) {
			ja.put("akeyidsearchswitch");
			group.setAllowSearchByAkeyId(mucRoomSetPropertiesRequest.getAkeyidsearch());
		}
		if (mucRoomSetPropertiesRequest.hasOnlyAudio()) {
			ja.put("only_audio");
			group.setOnlyAudio(mucRoomSetPropertiesRequest.getOnlyAudio());
		}
		if (mucRoomSetPropertiesRequest.hasOnlyOwnerVoice()) {
			ja.put("only_owner_voice");
			group.setOnlyOwnerVoice(mucRoomSetPropertiesRequest.getOnlyOwnerVoice());
		}
		if (mucRoomSetPropertiesRequest.hasScreenshotPunish()) {
			group.setScreenShotPunish(mucRoomSetPropertiesRequest.getScreenshotPunish());
			ja.put("screenshot_punish");
			// The tip's text is built from the group name, the owner and the new punishment value.
			// Its sender is the owner's JID, and its id is the current corrected time.
			String content = StringUtils.generateGroupTipsContentScreenShotPunlish(group.getName(), group.getOwner(), mucRoomSetPropertiesRequest.getScreenshotPunish());
			long groupTipsID = DateUtils.getRightTime();
			MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()), group.getName(), "group", "recv_message", groupTipsID, content, false);
		}
		if (mucRoomSetPropertiesRequest.hasReadonlyScreenshotPunish()) {
			group.setReadScreenShotPunish(mucRoomSetPropertiesRequest.getReadonlyScreenshotPunish());
			ja.put("read_screenshot_punish");
		}
		if (mucRoomSetPropertiesRequest.hasIsPublic()) {
			ja.put("public_group");
			group.setPubilcGroup(mucRoomSetPropertiesRequest.getIsPublic());
		}
		if (mucRoomSetPropertiesRequest.hasMemberSendTopMessage()) {
			ja.put("black_board");
			// The flag is inverted: members allowed to send top messages means the black board is
			// not forbidden.
			group.setForbiddenBlackBoard(!mucRoomSetPropertiesRequest.getMemberSendTopMessage());
		}
		// Runs when the empty flag is present and true, or when the list is
		// non-empty.
		if ((mucRoomSetPropertiesRequest.hasEmptyMucroomManagers() && mucRoomSetPropertiesRequest.getEmptyMucroomManagers()) || (mucRoomSetPropertiesRequest.getMucroomManagersCount() > 0)) {
			//管理员列表变更
			ja.put("group_manager");
			// These are set only when the current user is not the owner and their own manager
			// status changes; the owner branch never produces a tip.
			String managerTipsContent = "";
			boolean needCreateTips = false;
			User me = UserManager.getInstance().getUserMe();
			// Both roles are computed before the manager map is cleared, so isOwnerOrManager
			// reflects the old manager list and can be compared with the new one.
			boolean isOwnerOrManager = group.isOwnerOrManager(me.getJID());
			boolean isOwner = group.isOwner(me.getJID());
			try {
				if (isOwner) {
					// The map is rebuilt from scratch, so managers missing from the update are
					// dropped; names that are not group members are skipped and logged.
					group.getmGroupManagerMap().clear();
					//1.不是所有人数据被清空,则设置管理员为返回数据的列表
					if (!mucRoomSetPropertiesRequest.getEmptyMucroomManagers()) {
						for (String manager : mucRoomSetPropertiesRequest.getMucroomManagersList()) {
							GroupUser gu = group.getMemberByName(manager);
							if (gu != null) {
								group.getmGroupManagerMap().put(manager, gu);
							} else {
								Log.e("MessageListenerManger", "the manager " + manager + " is not the member of the group");
							}
						}
					}
				} else {
					group.getmGroupManagerMap().clear();
					//1.不是所有人数据被清空
					if (!mucRoomSetPropertiesRequest.getEmptyMucroomManagers()) {
						//自己不在新的管理员列表中时保持为true
						boolean changeTipsTootMeManager = true;
						for (String manager : mucRoomSetPropertiesRequest.getMucroomManagersList()) {
							GroupUser gu = group.getMemberByName(manager);
							if (gu != null) {
								// Cases for the current user: in the new list and not a manager
								// before gives the set-manager tip; in the list and already a
								// manager gives no tip; absent from the list while a manager
								// before gives the cancel tip below.
								if (me.getJID().equals(gu.getJID())) {
									if (!isOwnerOrManager) {
										managerTipsContent = ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.set_manager_tips);
										needCreateTips = true;
									} else {
										changeTipsTootMeManager = false;
									}
								}
								group.getmGroupManagerMap().put(manager, gu);
							} else {
								Log.e("MessageListenerManger", "the manager " + manager + " is not the member of the group");
							}
						}
						// Example: a manager not named in the new list leaves the flag true, so
						// the cancel tip is created.
						if (changeTipsTootMeManager && isOwnerOrManager) {
							managerTipsContent = ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.cancle_manager_tips);
							needCreateTips = true;
						}
					} else {
						//被清除了群管理员
						if (isOwnerOrManager) {
							managerTipsContent = ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.cancle_manager_tips);
							needCreateTips = true;
						}
					}
				}
				// The tip uses the owner's JID as sender and the current corrected time as its id,
				// like the screenshot tip.
				if (needCreateTips) {
					long groupTipsID = DateUtils.getRightTime();
					MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()),
							group.getName(), "group", "recv_message", groupTipsID,
							managerTipsContent, false);
				}
			} catch (Exception e) {
				// An exception stops the rest of the manager and tips work here, but execution
				// continues and the GroupHolder event below is still posted.
				e.printStackTrace();
				Log.d("MessageListenerManger", "set manager tips failed, reason is " + e.getMessage());
			}
			// Posted whenever the manager block runs, whether or not a tip was made.
			EventBusUtils.sendEvent(new GroupHolder(group));
		}
		if (mucRoomSetPropertiesRequest.hasAutoRequestAgree()) {
			ja.put("join_direct");
			group.setAllowJoinDirect(mucRoomSetPropertiesRequest.getAutoRequestAgree());
		}
		if (mucRoomSetPropertiesRequest.hasRemoteDestroyAllowed()) {
			ja.put("remoteDestroyAllowed");
			group.setAllowRemoteDestroy(mucRoomSetPropertiesRequest.getRemoteDestroyAllowed());
		}
		if (mucRoomSetPropertiesRequest.hasMemberHide()) {
			ja.put("memberHide");
			group.setMemberHide(mucRoomSetPropertiesRequest.getMemberHide());
			EventBusUtils.sendEvent(new GroupStatusEvent(group));
		}

		if (mucRoomSetPropertiesRequest.hasBanViewMemberInfo()) {
			ja.put("forbidden_check_mem_info");
			group.setForbiddenCheckMemInfo(mucRoomSetPropertiesRequest.getBanViewMemberInfo());
			EventBusUtils.sendEvent(new GroupInfoEvent(group));
		}

		if (mucRoomSetPropertiesRequest.hasForbiddenBurn()) {
			ja.put("forbidden_burn");
			group.setForbiddenBurn(mucRoomSetPropertiesRequest.getForbiddenBurn());
			EventBusUtils.sendEvent(new BurnChangedEvent(group));
		}
		// A true empty flag wins over any list and clears the bans. An empty list without the flag
		// leaves the current ban list unchanged.
		if (mucRoomSetPropertiesRequest.hasEmptyBanSpeakMembers() && mucRoomSetPropertiesRequest.getEmptyBanSpeakMembers()) {
			ja.put("ban_speak_mems");
			group.setBanSpeakMembers(new ArrayList<>());
			EventBusUtils.sendEvent(new GroupBanSpeakEvent(group));
		} else if (mucRoomSetPropertiesRequest.getBanSpeakMembersCount() > 0) {
			ja.put("ban_speak_mems");
			group.setBanSpeakMembers(mucRoomSetPropertiesRequest.getBanSpeakMembersList());
			EventBusUtils.sendEvent(new GroupBanSpeakEvent(group));

		}
		if (mucRoomSetPropertiesRequest.hasGroupInfoProhibited()) {
			ja.put("group_info_prohibited");
			group.setProhibitedGroupInfo(mucRoomSetPropertiesRequest.getGroupInfoProhibited());
			EventBusUtils.sendEvent(new ProhibitInfoEvent(mucRoomSetPropertiesRequest.getGroupInfoProhibited()));
		}
		//群成员投票权
		if (mucRoomSetPropertiesRequest.hasAllowMembersVote()) {
			ja.put("group_info_allow_members_vote");
			group.setAllowMembersVote(mucRoomSetPropertiesRequest.getAllowMembersVote());
			EventBusUtils.sendEvent(new MembersVoteEvent(mucRoomSetPropertiesRequest.getAllowMembersVote()));//发送广播

		}
		//群昵称禁止修改
		if (mucRoomSetPropertiesRequest.hasForbidModGroupNickname()) {
			ja.put("group_nickname_prohibited");
			group.setProhibitedNickname(mucRoomSetPropertiesRequest.getForbidModGroupNickname());
			EventBusUtils.sendEvent(new NicknameProhibitEvent(mucRoomSetPropertiesRequest.getForbidModGroupNickname()));//发送广播
		}
		//自动签到
		if (mucRoomSetPropertiesRequest.hasSignInAuto()) {
			ja.put("sign_in_auto");
			group.setAutoOfSign(mucRoomSetPropertiesRequest.getSignInAuto());
			EventBusUtils.sendEvent(new SignInAutoEvent(mucRoomSetPropertiesRequest.getSignInAuto()));//发送广播
		}
		//签到消息
		if (mucRoomSetPropertiesRequest.hasSignInMessage()) {
			ja.put("sign_in_message");
			group.setPasswordOfSign(mucRoomSetPropertiesRequest.getSignInMessage());
			EventBusUtils.sendEvent(new SignInMessageEvent(mucRoomSetPropertiesRequest.getSignInMessage()));//发送广播
		}
		//是否公开签到
		if (mucRoomSetPropertiesRequest.hasSignInPublic()) {
			ja.put("sign_in_public");
			group.setPublicOfSign(mucRoomSetPropertiesRequest.getSignInPublic());
			EventBusUtils.sendEvent(new SignInPublicEvent(mucRoomSetPropertiesRequest.getSignInPublic()));//发送广播
		}
		//签到开关
		if (mucRoomSetPropertiesRequest.hasSignInSwitch()) {
			ja.put("sign_in_switch");
			group.setOpenOfSign(mucRoomSetPropertiesRequest.getSignInSwitch());
			EventBusUtils.sendEvent(new SignStatusEvent(mucRoomSetPropertiesRequest.getSignInSwitch()));
		}
		//退群 提示 开关
		if (mucRoomSetPropertiesRequest.hasLeaveGroupRemind()) {
			ja.put("leave_group_remind");
			group.setLeaveGroupRemind(mucRoomSetPropertiesRequest.getLeaveGroupRemind());
			EventBusUtils.sendEvent(new LevelGroupRemindInfoEvent(group));
		}
		//是否开启全员推荐名片
		if (mucRoomSetPropertiesRequest.hasAllowMembersSendCards()) {
			ja.put("group_allow_send_card");
			group.setAllowSendCard(mucRoomSetPropertiesRequest.getAllowMembersSendCards());
			EventBusUtils.sendEvent(new GroupHolder(group));
		}
		//发言频率设置
		if (mucRoomSetPropertiesRequest.hasSendMessageLimit()) {
			ja.put("group_speak_frequency");
			// The enum is stored as its protobuf number.
			group.setSpeakFrenquency(mucRoomSetPropertiesRequest.getSendMessageLimit().getNumber());
		}
		//设置消息存储时间
		if (mucRoomSetPropertiesRequest.hasGroupMessageStoreDay()) {
			ja.put("group_message_store_day");
			group.setGroupMessageStoreDay(mucRoomSetPropertiesRequest.getGroupMessageStoreDay());
		}
		//设置消息存储时间类型
		if (mucRoomSetPropertiesRequest.hasStorageDayType()) {
			ja.put("group_info_storage_day_type");
			// Stored as the enum's protobuf number, like the speak frequency.
			group.setStorageDaySetType(mucRoomSetPropertiesRequest.getStorageDayType().getNumber());
		}
		//是否开启群语音开关
		if (mucRoomSetPropertiesRequest.hasAllowMembersVoip()) {
			ja.put("allow_group_muc");
			group.setGroupMuc(mucRoomSetPropertiesRequest.getAllowMembersVoip());
		}

		Log.i("MessageListenerManger", "local group ver code:" + group.getmVersionCode() + ",remote ver code:" + remoteVersionCode + ",list-v-c:" + listVersionCode);
		// Example: local 7 and remote 8 take this path if dontNeedSyncAllGroup accepts the list
		// codes with step 1; local 7 and remote 10 go to the full sync, and the group's own
		// version code is not changed here.
		if (group.getmVersionCode() == remoteVersionCode - 1 && StringUtils.dontNeedSyncAllGroup(GroupManager.getInstance().getGroupListVersionCode(), listVersionCode, 1)) {//版本号刚好差1时只更新这一个群
			// Set before the write so the group object passed to updateGroupBasicInfoToDB already
			// carries the new code.
			group.setmVersionCode(remoteVersionCode);
			GroupManager.getInstance().updateGroupBasicInfoToDB(group, ja);
			GroupManager.getInstance().updateGroupsListSyncInfo(listVersionCode);
		} else {
			//需要全量更新的情况
			GroupManager.getInstance().syncGroupsListInfo(listVersionCode);
			Log.w("MessageListenerManger", "illegal ver-code-update-info,ignore");
		}
		// Sent in both paths, because the in-memory fields were already changed above.
		EventBusUtils.sendEvent(new GroupInfoChangedEvent(group));
		ContextBroadcaster.sendRefreshGroupInfoBrocast(group.getName());//通知界面更新
	}

}
