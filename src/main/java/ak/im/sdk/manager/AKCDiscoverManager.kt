/*
 * Finds the server to connect to for a search key and keeps the locally stored discovery data up
 * to date. getServer wraps searchServer in an Observable. searchServer tries a cached instance, a
 * literal host address or the discovery nodes in turn, and emits one response, which
 * onServerResponse or onServerError passes to the caller's callback. checkServer, refreshServer
 * and updateServer read the current serverId from AppConfigManager and save the server info on
 * success. updateDiscoveryInfo and updateIDInfo block while they download encrypted configuration
 * files, and each retries once from a fallback location. Throughout, an error code of -1 means
 * success.
 */
package ak.im.sdk.manager

import ak.application.AKApplication
import app.im.ContextBroadcaster
import app.im.R
import ak.im.module.AKCDiscoverGlobal
import ak.im.module.AKCDiscoverInstance
import ak.im.module.AKCDiscoverNode
import ak.im.module.ServerGetPolicyF
import ak.im.module.ServerNetInfo
import ak.im.module.addFlag
import ak.im.module.hasFlag
import ak.im.module.removeFlag
import ak.im.module.toServerID
import ak.im.ui.activity.AKeyLauncherActivity
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.GardeRexUtils
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import event.NetChangeEvent
import rx.RxObserver

import android.annotation.SuppressLint
import android.os.Build
import android.os.Looper

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.time.Instant
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync

class AKCDiscoverManager{

    companion object {

        private const val TAG = "DISCOVER|AKCDiscoverManager"

        /**
         * Resolved on first access from InstanceHolder, so every getInstance call returns the same
         * object and shares its fields.
         */
        @get:JvmName("lazyInstance") private val instance: AKCDiscoverManager by lazy { InstanceHolder.getINSTANCE() }

		fun getInstance() = instance

		/**
		 * Sends exactly one empty list to the subscriber.
		 */
		private fun emitEmptyList(it: ObservableEmitter<List<AKCDiscoverNode>>) {
			it.onNext(listOf())
		}

		@SuppressLint("CheckResult")
		fun upLoadDiscoverError(id: String, url: String, data: List<Any>) {
		}

		/**
		 * Handles the single response from searchServer. searchKey is the normalized id used as
		 * the cache key. serverSearchKey is the caller's raw key, reused if the lookup is retried.
		 */
		private fun onServerResponse(policy:Int,closeLauncher:Boolean,thiz:AKCDiscoverManager,serverSearchKey:String,callback:(response:AKCDiscoverGlobal.DiscoverServerResponse)->Unit,
 obeserverOnMain:Boolean,searchKey:String,it:AKCDiscoverGlobal.DiscoverServerResponse){
            Log.d(TAG,"getServer over:"+it.error.code+",thread:"+Thread.currentThread().name)

            // -1 marks success; on success only the enterprise id is cached, as temporary server
            // info under the normalized key.
            if (it.error.code == -1) {
                val server = it.server
                if (server != null) {
                    // 更新缓存
                    AppConfigManager.getInstance().setTempServerInfo(
                        searchKey,
                        server.enterpriseId
                    )
                }
            } else {
                // A failure while the launcher screen is on top gets one more attempt with policy
                // 2, the cached-instance path. That retry passes closeLauncher = false and has
                // flag 2 set, so it cannot start another retry. The return means this failed
                // response never reaches the callback; the callback gets the retry's result
                // instead.
                if(AKApplication.getTopActivity()!=null&&AKApplication.getTopActivity() is AKeyLauncherActivity){
                    // Skipped when flag 2 was already in the policy, because the cached path has
                    // already been tried.
                    if(!hasFlag(policy,2)&&closeLauncher){
                        thiz.getServer(serverSearchKeyIn = serverSearchKey,plocy = 2, callback = callback, observeOnMain = obeserverOnMain,closeLauncher = false )
                        return
                    }
                }
                
                // Closes a login checkpoint left open, for example by refreshServer, and logs it
                // as failed with the error code and description.
                if(AKCCheckPoint.isChecking("CHECKPOINT_LOGIN")!=null){
                    AKCCheckPoint.endCheckAction("CHECKPOINT_LOGIN")?.let { action->
                        AKCCheckPoint.aliyunLog(action.info(mapOf("ls" to "0",//0失败
                            "fr" to it.error.code.toString(),
                            "tex" to it.error.description)), AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN.value)
                    }
                }
            }
            // Code 600002 is what searchServer emits when mTLSIsValid fails, so that outcome never
            // invokes the callback.
            if(it.error.code!=600002){
                callback(it)
            }
		}

		/**
		 * Turns any exception thrown in the Rx chain into an ordinary failed response, code 0 with
		 * the localized sync error text. Callers therefore always handle failures through the same
		 * callback.
		 */
		private fun onServerError(
			callback: (response: AKCDiscoverGlobal.DiscoverServerResponse) -> Unit, it: Throwable) {
			Log.e(TAG, "getServer error is ${it.message}")
			it.printStackTrace()
			GardeRexUtils.logException(it)
			// Code 0 here is distinct from -1 (success) and 600002 (TLS invalid), so a callback
			// can tell an exception from a lookup failure.
			val error = AKCDiscoverGlobal.DiscoverError(
			0,
			ResourceUtils.getString(
			ContextBroadcaster.getResource(),
			R.string.lng_syncall_erro))
			callback.invoke(AKCDiscoverGlobal.DiscoverServerResponse(false, null, error))
		}

		/**
		 * Runs inside Observable.create and calls it.onNext exactly once on every path. It never
		 * calls onComplete or onError itself.
		 */
		private fun searchServer(
			plocy: Int,
			searchKey: String,
			thiz: AKCDiscoverManager,
			it: ObservableEmitter<AKCDiscoverGlobal.DiscoverServerResponse>
        ){
            Log.d(TAG,"RUN IN1: "+Thread.currentThread().name )
            // Nothing is searched without valid TLS configuration; onServerResponse keeps this
            // 600002 response from the callback.
            if(!AKCAppConfiguration.mTLSIsValid()){
                it.onNext(AKCDiscoverGlobal.DiscoverServerResponse(false,null,AKCDiscoverGlobal.DiscoverError(600002,"")))
                return
            }
            var policy = plocy
            // Flag 2 asks for the stored instance first. bestAccessServer(true) is accepted only
            // when it returns -1.
            if (hasFlag(policy, 2)) {
                val instance = AKCDiscoverInstance.queryDiscoverInstanceBy(searchKey)
                if (instance != null) {
                    val response = instance.bestAccessServer(true)
                    if (response.error.code == -1) {
                        it.onNext(response)
                        return
                    }
                }
                // Flag 2 is removed before the key is passed to node queries. Those queries
                // therefore never see the cache-first flag, whether the cache missed or failed.
                policy = removeFlag(policy, 2)
            }
            // A key containing a dot is treated as a literal host, optionally with a port, and
            // builds a one-node instance instead of asking the discovery nodes.
            if(searchKey.contains(".")){
                    val instance = AKCDiscoverInstance()
                    instance.searchKey = searchKey
                    instance.server_id = searchKey
                    instance.network_type = "normal"
                    val ni = ServerNetInfo()
                    ni.node_type = "main"
                    ni.public_ip = if (searchKey.contains(":")) {
                        searchKey.split(":").first()
                    }else{
                        searchKey
                    }
                    // 30149 is the port used whenever the key carries no port.
                    ni.discovery_port = if (searchKey.contains(":")) {
                        searchKey.split(":").last()
                    }else{
                        "30149"
                    }
                    ni.net_type = "normal"
                    ni.server_id = ni.public_ip
                    // The host is registered with HttpURLTools before discovery, and the instance
                    // is saved, so a later flag-2 lookup can find it.
                    HttpURLTools.initMainServerHosts(ni.public_ip)
                    instance.server_net_info.add(ni)
                    instance.configBestAccessServerNetInfo()
                    instance.save()
                    // The best-access server is asked for only after discoverServer succeeds;
                    // otherwise the discoverServer failure is emitted as is.
                    val response = instance.discoverServer()
                    if(response.error.code!=-1){
                        it.onNext(response)
                    }else{
                        it.onNext(instance.bestAccessServer())
                    }
            }else{
                // An id is asked of the discovery nodes, best score first, until one knows it.
                var response = AKCDiscoverGlobal.DiscoverServerResponse(false, null, AKCDiscoverGlobal.DiscoverError(0,
                    ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.lng_syncall_erro)))
                // sortedBy orders ascending, so nodes with the lowest detectScore are asked first.
                // With no nodes at all, the preset code-0 error is emitted.
                for (node in AKCDiscoverNode.loadNodesSync().sortedBy { node -> node.detectScore }) {
                    val found = node.queryDiscoverInstance(policy, searchKey)
                    val instance = found.instance
                    // A node that fails or returns no instance records its error and the loop
                    // moves on. Only the last node's error survives if every node fails.
                    if (found.error.code != -1 || instance == null) {
                        response = AKCDiscoverGlobal.DiscoverServerResponse(false, null, found.error)
                        continue
                    }
                    // The first node that returns an instance ends the loop, even if
                    // discoverServer then fails.
                    response = instance.discoverServer()
                    if (response.error.code == -1) response = instance.bestAccessServer()
                    break
                }
                it.onNext(response)
            }
		}
	}

	/**
	 * Set to true by onEventMainThread when a start-on-line NetChangeEvent arrives.
	 */
	var isOnLine =false

    /**
     * Holds the single manager created when the holder is first loaded; companion.instance reads
     * it lazily.
     */
    private object InstanceHolder {
        private val INSTANCE = AKCDiscoverManager()
        fun getINSTANCE() = INSTANCE
    }

    @Volatile var nodesHadInit = false
	/**
	 * checkServer appends every forceaccess list that did not match the current access id. addAll
	 * keeps duplicates.
	 */
	val forceAccess:MutableList<String> = mutableListOf()

	/**
	 * Normalized key of the most recent getServer call, written before the search starts.
	 */
	var lastServerSearchKey = ""
	/**
	 * 上报错误后清空错误列表
	 */
	fun dealCollection(id: String, errors: MutableList<Any>) {
		// An empty list causes no upload. A non-empty one is cleared in place after upload, so the
		// caller's list is emptied.
		if (errors.size > 0) {
			upLoadDiscoverError(id, "discovery", errors)
			errors.clear()
		}
	}

	/**
	 * 获取nodes
	 */
	fun getDiscoverNodes(expiredTime: Int): Observable<List<AKCDiscoverNode>> {
		// Each subscription receives one empty list; expiredTime does not affect what is emitted.
		return Observable.create { it ->
			emitEmptyList(it)
		}
	}

	/**
	 * @param callback server更新成功并变化回调
	 * @param forceaccess server不更新的标识
	 * 检测server是否变化
	 */
	@SuppressLint("CheckResult")
	fun checkServer(callback:(changed: Boolean) -> Unit,forceaccess:List<String> = emptyList()){
        Log.d(TAG,"CHECK SERVER--> IN")
        // Runs after the random delay. It compares the current best access IP with the one found
        // after a fresh lookup, and reports false whenever no comparison can be made.
        val doIdParse:()->Unit = doIdParse@{
            val searchKey = AppConfigManager.getInstance().serverId
            val instance = AKCDiscoverInstance.queryDiscoverInstanceBy(searchKey)
            if(instance==null){
                Log.e(TAG,"CHECK SERVER--> !currentInstance")
                callback(false)
                return@doIdParse
            }
            val accessId = instance.beastAccessID()
            val accessIp = instance.beastAccessIP()
            Log.e(TAG,"CHECK SERVER--> old:[$accessId,$accessIp]")
            // Without a stored best access id and IP there is nothing to compare, so the check
            // reports no change.
            if(accessId==null || accessIp==null){
                Log.e(TAG,"CHECK SERVER--> !access")
                callback(false)
            }else{
                // Matching is case-insensitive. If the current access id is listed, for example
                // "Node1" against "node1", the check stops with false and no lookup runs.
                if(forceaccess.isNotEmpty()){
                    for(f in forceaccess){
                        if(f.equals(accessId,true)){
                            Log.e(TAG,"CHECK SERVER--> in forceaccess:${forceaccess.toString()}")
                            callback(false)
                            return@doIdParse
                        }
                    }
                    // Recorded only when no entry matched the current access id.
                    forceAccess.addAll(forceaccess)
                }
                Log.d(TAG,"CHECK SERVER--> forceAccess:${forceAccess}")
                // Flags 4 and 8 are passed on to searchServer and the node queries.
                this.getServer(serverSearchKeyIn = searchKey, plocy = addFlag(4, 8), callback = {
                    Log.d(TAG,"CHECK SERVER--> doIdParsedone"+it.error.code)
                    if(it.error.code == -1){
                        // Success with no server object is treated as an error and thrown inside
                        // the callback.
                        val newServer = it.server ?: throw IllegalArgumentException("server is null")
                        AppConfigManager.getInstance().setAndSaveServerInfo(newServer, true)
                        val newAccessId = instance.beastAccessID()
                        val newAccessIp = instance.beastAccessIP()
                        Log.e(TAG,"CHECK SERVER--> new:[$newAccessId,$newAccessIp]")
                        // Only the IP decides the result: a changed access id with the same IP
                        // reports false.
                        callback(newAccessIp != accessIp)
                    }else{
                        callback(false)
                    }
                }, observeOnMain = false, closeLauncher = false)
            }
        }
        // Observable.timer emits on RxJava's computation scheduler by default, so doIdParse runs
        // off the main thread in both branches below.
        val isMain = Thread.currentThread() == Looper.getMainLooper().thread
        // An inclusive range, so the wait is a whole number of seconds from 3 to 10.
        val randomTime = (3..10).random()
        Log.d(TAG,"CHECK SERVER--> will doIdParse:" + randomTime)
        val timer = Observable.timer(randomTime.toLong(), TimeUnit.SECONDS)
        if (isMain) {
            timer.subscribeOn(Schedulers.io()).subscribe(object : RxObserver<Long>(){
                override fun onNext(t: Long) {
                    doIdParse()
                }

                override fun onError(p0: Throwable) {
                    p0.printStackTrace()
                }
            })
        } else {
            timer.subscribe(object : RxObserver<Long>(){
                override fun onNext(t: Long) {
                    doIdParse()
                }

                override fun onError(p0: Throwable) {
                    p0.printStackTrace()
                }
            })
        }
    }

	/**
	 * server获取逻辑
	 * @param callback 返回回调
	 * @param observeOnMain 回调是否在main执行
	 */
    @SuppressLint("CheckResult")
    fun getServer(
        serverSearchKeyIn: String,
        plocy: Int,
        callback: (response: AKCDiscoverGlobal.DiscoverServerResponse) -> Unit,
        observeOnMain: Boolean = false,
        closeLauncher:Boolean =  false
    ) {
        // An empty key is rejected before any state changes.
        if(serverSearchKeyIn.isEmpty()){
            throw IllegalArgumentException("serverSearchKeyIn isempty")
        }
        // The normalized id is used for the search and the cache; the raw key is still passed to
        // onServerResponse for a retry.
        val serverSearchKey = toServerID(serverSearchKeyIn)
        lastServerSearchKey = serverSearchKey
        Log.d(TAG,"serversearchkeyIn:"+serverSearchKeyIn+",searchKey:"+serverSearchKey+",ServerGetPolicy:"+ServerGetPolicyF(plocy))
        Log.d(TAG,"RUN IN0: "+Thread.currentThread().name )
        // searchServer runs only when this Observable is subscribed below.
        var observable = Observable.create<AKCDiscoverGlobal.DiscoverServerResponse>{
            searchServer(plocy, serverSearchKey, this, it)
        }
        // Without a subscribeOn, subscribe runs searchServer synchronously on the calling thread.
        // A background caller therefore blocks until the response is handled, and only main-thread
        // callers are moved to the io scheduler.
        val isMain = Thread.currentThread().id == Looper.getMainLooper().thread.id
        if (observeOnMain) {
            if (isMain) {
                observable = observable.subscribeOn(Schedulers.io())
            }
            // Only the delivery of the result moves to the main thread; the search itself runs on
            // io or on the caller's thread.
            observable = observable.observeOn(AndroidSchedulers.mainThread())
        } else {
            if (isMain) {
                observable = observable.subscribeOn(Schedulers.io())
            }
        }
        // Both handlers end in the caller's callback, except for the 600002 and launcher-retry
        // cases filtered out in onServerResponse.
        observable.subscribe(
            { onServerResponse(plocy,closeLauncher,this,serverSearchKeyIn,callback,observeOnMain,serverSearchKey,it) },
            { onServerError(callback,it) }
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: NetChangeEvent?) {
        Log.d(TAG, "NetChangeEvent:${event?.action}")
        // A null event gives a null action, which does not equal "start-on-line", so isOnLine is
        // left unchanged.
        if (event?.action.equals("start-on-line")) {
            isOnLine = true
        }
    }

	/**
	 * @param callback 更新server回调
	 * @param randomDelay 是否随机等待1-5秒后再获取server
	 * 刷新server
	 */
	@SuppressLint("CheckResult")
	fun refreshServer(callback:(response: AKCDiscoverGlobal.DiscoverServerResponse) -> Unit,randomDelay:Boolean = false){
		Log.d(TAG,"REFRESH SERVER--> randomDelay:$randomDelay")
		// The serverId is read now, before any delay, so a change during the delay does not affect
		// this refresh.
		val searchKey = AppConfigManager.getInstance().serverId
		val isMain = Thread.currentThread() == Looper.getMainLooper().thread
        // Opens the login checkpoint before the lookup, which lets onServerResponse close it as
        // failed if the lookup does not succeed.
        val doIdParse:()->Unit = {
            if(!AKApplication.loginCheckDisabled){
                AKCCheckPoint.initCheckAction("CHECKPOINT_LOGIN")
            }
            this.getServer(serverSearchKeyIn = searchKey, plocy = 4, callback = {
                Log.d(TAG,"REFRESH SERVER--> doIdParsedone"+it.error.code)
                if (it.error.code == -1) {
                    // As in checkServer, success without a server throws; otherwise the callback
                    // gets every response, successful or not.
                    val server = it.server ?: throw IllegalArgumentException("server is null")
                    // 更新缓存
                    AppConfigManager.getInstance().setAndSaveServerInfo(server)
                }
                callback(it)
            }, observeOnMain = false)
        }

        // With randomDelay the wait is 1 to 5 whole seconds; otherwise the timer fires after 0
        // seconds.
        val delay = if(randomDelay){(1..5).random()}else{0}
        Log.d(TAG,"REFRESH SERVER--> will doIdParse:$delay")
        val timer = Observable.timer(delay.toLong(), TimeUnit.SECONDS)
		if (isMain) {
			timer.subscribeOn(Schedulers.io()).subscribe(object : RxObserver<Long>(){
                override fun onNext(t: Long) {
                    doIdParse()
                }

                override fun onError(p0: Throwable) {
                    p0.printStackTrace()
                }
            })
		} else {
			timer.subscribe(object : RxObserver<Long>(){
                override fun onNext(t: Long) {
                    doIdParse()
                }

                override fun onError(p0: Throwable) {
                    p0.printStackTrace()
                }
            })
		}
	}

	/**
	 * @param prefix 可自定义指定对应位置下的更新文件
	 * @param needRetryCf 是否需要在更新失败后以SERVER_CONFIG_PATH_CF作为备用
	 * 更新server信息信息
	 */
	fun updateDiscoveryInfo(
		logKey: String,
		mD5Hash: String,
		serverKey: String,
		plocy: Int,
        prefix: String = AKCAppConfiguration.server_config_path_aliyun_perfix(),
        needRetryCf:Boolean = true
    ): Pair<Int, Any> {
		var code = -1
		try {
			// Builds the path "<prefix>/<saltid>/sid_<md5>.json". The default prefix is the first
			// try, and the cf prefix is the single fallback.
			val prefix1 = prefix+"/"+AKCAppConfiguration.server_saltid()
			val idDownloadFile = "sid_${mD5Hash}.json"
            val bs = HttpURLTools.downloadSmallFile(logKey, "$prefix1/$idDownloadFile", null, null, null)
            // A 404 ends the attempt with 65537 only on the fallback try; on the first try, the
            // empty-body check below retries first.
            if((bs.first == 404) && !needRetryCf){
                code = 65537
                val e = ResourceUtils.getString(AKApplication.getResourceForString(),R.string.lng_error_1065537)
                return Pair(code,e)
            }

			// Recursing with needRetryCf = false limits the fallback to one extra download.
			if (needRetryCf && (bs.second == null ||bs.second!!.size <1)) {
                return updateDiscoveryInfo(logKey,mD5Hash,serverKey,plocy,AKCAppConfiguration.server_config_path_cf_perfix(),false)
            }
			val busid: ByteArray = bs.second!!
			// Expects an envelope with a meta map (kid, share, iv) and a data map whose sid value
			// is the encrypted payload. A missing key or wrong type throws and lands in the catch.
			val response = Gson().fromJson(String(busid, Charsets.UTF_8), Map::class.java)
			Log.i(TAG, "updateDiscoveryInfo result:$response")
			val meta = response["meta"] as Map<*, *>
			val data = response["data"] as Map<*, *>
			val jsonEncrypted=data["sid"] as String
			// The decrypted bytes are parsed as a JSON object, the discovery description checked
			// and loaded below.
			val json = String(AKCAppConfiguration.decrypBySecretShares(meta["kid"] as String,meta["share"] as String,meta["iv"] as String,jsonEncrypted)!!,Charsets.UTF_8)
			var response2 = JsonParser.parseString(json).getAsJsonObject()
			// An absent, non-array or empty oem_support places no restriction. A non-empty array
			// must contain "chatbot", or the result is 65539.
			if(response2.has("oem_support")){
				val data = response2.get("oem_support")
				if(data!=null&&data.isJsonArray){
					val arr = data.asJsonArray
					if(arr.size()>0){
						val list:List<String> = arr.map { it ->
							it.asString
						}
                        if(!list.contains("chatbot")){
                            code = 65539
                            return Pair(code, ResourceUtils.getString(AKApplication.getResourceForString(),R.string.lng_error_1065539))
                        }
					}
				}
			}
			// With no status field the load proceeds as for "normal". Any status not listed maps
			// to 65537 with its message.
			if (response2.has("status")) {
				val status: String = response2.get("status").asString
				when (status) {
					"normal" -> {

					}
					"stop" -> {
						code = 65538
						return Pair(code, ResourceUtils.getString(AKApplication.getResourceForString(),R.string.lng_error_1065538))
					}
					"banned" -> {
						code = 65535
						return Pair(code, ResourceUtils.getString(AKApplication.getResourceForString(),R.string.lng_error_1065535))
					}
					"expired" -> {
						code = 65536
						return Pair(code, ResourceUtils.getString(AKApplication.getResourceForString(),R.string.lng_error_1065536))
					}
					"upgrading" -> {
						code = 65548
						return Pair(code, ResourceUtils.getString(AKApplication.getResourceForString(),R.string.lng_error_1065548))
					}
					else -> {
						code = 65537
						return Pair(code, ResourceUtils.getString(AKApplication.getResourceForString(),R.string.lng_error_1065537))
					}
				}
			}
			Log.i(TAG, "updateIDInfo json :$response2")
			// The response starts as a success with status 1; flag 4 may be added later.
			val error = AKCDiscoverGlobal.DiscoverError(-1, "")
            val aliyunResp = AKCDiscoverGlobal.DiscoverInstanceResponse(1, null, error)
            Log.d(TAG, "discover instance success will load")
            // Every loaded instance gets location "CN" and an empty geo before load.
            run {
                val loc = "CN"
                Log.d(TAG, "discover instance loc:${loc}")
                response2.addProperty("location", loc);response2.addProperty("geo", "")
            }
			//获取对应id实例
            val instance = AKCDiscoverGlobal.getDiscoverInstance(AKCDiscoverGlobal.DISCOVERINSTANCE_CACHE_PERFIX + serverKey){
                val instance = AKCDiscoverInstance()
                instance.searchKey = serverKey
                instance
            }!!
            // The previous best node is captured before load replaces the net info list, so the
            // old and new choices can be compared below.
            instance.scoreServerNetInfo(1)
            // An index of -1 means no best node was chosen before.
            var lastServerNetInfo: ServerNetInfo? =
                    if (instance.bestAccessServerNetInfo != -1) {
                        instance.server_net_info[instance.bestAccessServerNetInfo]
                    } else {
                        null
                    }
            // The node id carries the md5 hash used to name the downloaded file.
            response2.addProperty(
                "nodeId",
                mD5Hash
            ); response2.addProperty(
                "deviceIp",
                ""
            )
            instance.load(response2)
            // 旧记忆数据复原
            val (hasChanged, localInstance) = instance.isChange()
            instance.needRestartZt()
            if (hasChanged) {
                Log.e(
                    "DISCOVER|AKCDiscoverNode", "instance changed,current:$instance,local:${localInstance
                        ?: "null"}")
            }
            // Entries are matched by node_id. Scores carry over, but an entry is reset when its IP
            // or ports changed, when its reset_duration is later than now, or whenever policy flag
            // 8 is set.
            if (null != localInstance) {
                // 合并数据,同步记忆
                for (i in 0 until instance.server_net_info.size) {
                    val sniCur = instance.server_net_info[i]
                    // 判空保护
                    run {
                        // A new entry with no stored counterpart leaves the run block and keeps
                        // its fresh state.
                        val sniLoc = localInstance.server_net_info.find { sniTemp ->
                            sniTemp.node_id == sniCur.node_id
                        } ?: return@run
                        // copy本次分数到临时保持
                        sniCur.copyScores(sniLoc)
                        // 优选ip变更
                        if (sniCur.ip() != sniLoc.ip()
                            // 优选端口变更
                            || sniCur.discovery_port != sniLoc.discovery_port
                            // 心跳端口变更
                            || sniCur.detect_port != sniLoc.detect_port
                        ) {
                            sniCur.reSet(serverKey)
                        } else {
                            // Both branches give whole seconds since the epoch; Instant is used
                            // only on API 26 and later.
                            val sinceEpoch =
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    Instant.now().epochSecond
                                } else {
                                    System.currentTimeMillis() / 1000
                                }
                            if (sniCur.reset_duration > sinceEpoch) {
                                sniCur.reSet(serverKey)
                            }
                        }
                        if (hasFlag(
                                plocy,
                                8
                            )
                        ) {
                            sniCur.reSet(serverKey)
                        }
                    }
                }
            }
            // 同步判断是否bestproxy该换
            // 对应id实例存在proxy
            lastServerNetInfo?.also {
                // Looks for the previous best node by node_id in the reloaded list.
                val bestAccessServerNetInfo = instance.server_net_info.find { info ->
                    it.node_id == info.node_id
                }
                // Flag 4 on the response status marks that the previous best entry still compares
                // equal to the one in the new list.
                if (null != bestAccessServerNetInfo) {
                    // 对应id实例存在bestproxy且和原来的一样,则标记状态
                    if (bestAccessServerNetInfo == it) {
                        aliyunResp.status = addFlag(aliyunResp.status, 4)
                    }
                }
            }
            // Policy flag 4 selects score flags 2 and 16; otherwise the flags are 2 and 8.
            val stage1Score = if (hasFlag(
                    plocy,
                    4
                )
            ) {
                addFlag(2, 16)
            } else {
                addFlag(2, 8)
            }
            // The "as" checkpoint step times only the scoring and best-node selection, and only
            // while a login check is open.
            if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) {
                AKCCheckPoint.actionPointStart("CHECKPOINT_LOGIN", "as")
            }
            instance.scoreServerNetInfo(stage1Score)
            instance.configBestAccessServerNetInfo()
            if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) {
                AKCCheckPoint.actionPointEnd("CHECKPOINT_LOGIN", "as")
            }
            instance.save()
            aliyunResp.instance = instance
            // Returns 0 with a DiscoverInstanceResponse on success, and an error code with a
            // localized String otherwise.
            return Pair(0, aliyunResp)
        } catch (ex: Throwable) {
            // Any exception, including parse or decrypt failures, gets one retry from the cf
            // prefix.
            if (needRetryCf) {
                return updateDiscoveryInfo(
                    logKey,
                    mD5Hash,
                    serverKey,
                    plocy,
                    AKCAppConfiguration.server_config_path_cf_perfix(),
                    needRetryCf = false
                )
            }
            GardeRexUtils.logException(ex)
			// Code is still -1 here unless it was set before the throw; the empty string takes the
			// place of a message.
			return Pair(code, "")
        }
    }


	/**
	 * @param needRetryCf 是否需要切换到备用域名更新方式
	 * 更新id配置信息
	 */
	fun updateIDInfo(
		logKey: String,
		downloadFile: String = AKCAppConfiguration.ossFile(),
        needRetryCf:Boolean = true
	): Int {
        // Returns 0 when the saved node list changed, 1 when it did not, -1 on an exception after
        // the retry, or the download's status value when the fallback body is empty.
        var busidUrl = downloadFile
            try {
                val bs = HttpURLTools.downloadSmallFile(logKey, busidUrl, null, null, null)
                // An empty or missing body retries once from nodes_cf_config; on that retry, the
                // status is returned instead.
                if (bs.second == null||bs.second!!.size <1) {
                    if (needRetryCf) {
                        return updateIDInfo(
                            logKey,
                            AKCAppConfiguration.nodes_cf_config(),
                            needRetryCf = false
                        )
                    } else {
                        return bs.first
                    }
                }
                val busid: ByteArray = bs.second!!
                val response = Gson().fromJson(String(busid, Charsets.UTF_8), Map::class.java)
                val meta = response["meta"] as Map<*, *>
                val data = response["data"] as Map<*, *>
                // Same envelope as updateDiscoveryInfo, but the encrypted value is data.idps,
                // which decrypts to a JSON array of discovery nodes.
                val json = String(AKCAppConfiguration.decrypBySecretShares(meta["kid"] as String,meta["share"] as String,meta["iv"] as String,data["idps"] as String)!!,Charsets.UTF_8)
                Log.i(TAG, "updateIDInfo json :$json")
                val discoverNodes: List<AKCDiscoverNode> =
                    Gson().fromJson(json, object : TypeToken<List<AKCDiscoverNode>>() {}.type)
                // saveNodes reports whether the stored list differs from the one just parsed.
                val bussIdChanged = AKCDiscoverNode.saveNodes(discoverNodes)
                Log.i(TAG, "updateIDInfo hadChanged:$bussIdChanged")
                return if (bussIdChanged) {
                    0
                } else {
                    1
                }
            } catch (ex: Throwable) {
                GardeRexUtils.logException(ex)
                // Exceptions are logged on every attempt, then retried once from the fallback
                // location.
                if (needRetryCf) {
                    return updateIDInfo(logKey, AKCAppConfiguration.nodes_cf_config(), false)
                }
                return -1
            }
        }


	/**
	 * 更新server信息
	 */
	fun updateServer(callback: (response: AKCDiscoverGlobal.DiscoverServerResponse) -> Unit) {
        Log.d(TAG,"UPDATE SERVER--> IN")
		val isMain = Thread.currentThread() == Looper.getMainLooper().thread
        // Refreshes the stored instance for the current serverId. bestAccessServer runs only after
        // discoverServer succeeds, and the server info is saved only when both succeed.
        val discoverServer:(instance:AKCDiscoverInstance)->Unit = {instance ->
            Log.d(TAG,"UPDATE SERVER--> will discoverServer")
            var response = instance.discoverServer()
            Log.d(TAG,"UPDATE SERVER--> discoverServer done"+response.error.code)
            if (response.error.code == -1) {
                // The callback then receives whichever response came last, the discoverServer
                // failure or the bestAccessServer result.
                response =  instance.bestAccessServer()
                if (response.error.code == -1) {
                    val server = response.server ?: throw IllegalArgumentException("server is null")
                    // 更新缓存
                    AppConfigManager.getInstance().setAndSaveServerInfo(server)
                }
            }
            callback(response)
        }
        // With no stored instance for the serverId, nothing runs and the callback is never
        // invoked.
        AKCDiscoverInstance.queryDiscoverInstanceBy(AppConfigManager.getInstance().serverId)?.let {instance ->

                    if (isMain) {
                        // On the main thread, the blocking discovery moves to Anko's doAsync
                        // background executor; other callers run it inline and wait.
                        doAsync {
                                discoverServer(instance)
                            }
                    } else {
                        discoverServer(instance)
                    }

        }
    }

}
