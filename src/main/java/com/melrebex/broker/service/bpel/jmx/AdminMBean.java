package com.melrebex.broker.service.bpel.jmx;

import com.melrebex.broker.inf.InformationNode;
import com.melrebex.broker.jmx.JMXUtil;
import com.melrebex.broker.kernel.Credential;
import com.melrebex.broker.service.bpel.param.ParameterRoot;
import com.melrebex.broker.service.bpel.process.CommonGroupNode;
import com.melrebex.broker.service.bpel.process.CommonRepositoryRoot;
import com.melrebex.broker.service.bpel.process.GroupNodeDeleteInfo;
import com.melrebex.broker.service.bpel.process.ScheduleInfoNode;
import com.melrebex.broker.util.ISheet;
import com.melrebex.broker.util.SequenceMap;
import com.melrebex.broker.util.param.CommonRequest;
import com.melrebex.broker.util.param.CommonResponse;
import com.melrebex.broker.util.param.RequestInvokeException;

import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

/**
 * 管理用API定義を行うMBean Interfaceです。
 */
public interface AdminMBean {

    /** BEAN_NAME */
    public static final ObjectName BEAN_NAME = JMXUtil.parseObjectName("service.bpel:agent=admin", true);

    // ----- Authentication

    /**
     * 認証を行います。認証された場合は、Credential が割り振られます。
     * 
     * @param id ユーザ ID
     * @param password パスワード
     * @return Credential
     * @throws RequestInvokeException 認証エラー
     */
    public Credential login(String id, String password) throws RequestInvokeException;

    // ----- Common

    /**
     * 管理用の single repository 名を返します。
     * 
     * @return single repository 名
     */
    public String getSingleRepositoryName();

    /**
     * 管理用の composite repository 名を返します。
     * 
     * @return composite repository 名
     */
    public String getCompositeRepositoryName();

    // ----- リポジトリ

    /**
     * 指定リポジトリのコンテンツを再読み込みします。
     * 
     * @param cred Credential
     * @param repo リポジトリ名
     * @throws RequestInvokeException 再読み込みエラー
     */
    public void repositoryRefresh(Credential cred, String repo) throws RequestInvokeException;

    /**
     * 指定リポジトリを再読み込みします。
     * 
     * @param cred Credential
     * @param repo リポジトリ名
     * @param result 再読み込み対象
     * @throws RequestInvokeException 再読み込みエラー
     */
    public void repositoryReload(Credential cred, String repo, String result) throws RequestInvokeException;

    /**
     * リポジトリが扱える形式一覧を取得します。
     * 
     * @param cred Credential
     * @param repo リポジトリ名
     * @return 扱える形式一覧
     * @throws RequestInvokeException 形式一覧取得エラー
     */
    public CommonResponse repositoryGetSupportTypes(Credential cred, String repo) throws RequestInvokeException;

    /**
     * リポジトリに含まれるロジックの一覧を取得します。
     * 
     * @param cred Credential
     * @param repo リポジトリ名
     * @return ロジック一覧
     * @throws RequestInvokeException ロジック一覧取得エラー
     */
    public CommonResponse repositoryGetLogicList(Credential cred, String repo) throws RequestInvokeException;

    /**
     * リポジトリに含まれる作成ノードの一覧を返します。
     * 
     * @param cred Credential
     * @param repo リポジトリ名
     * @return 作成ノード一覧
     * @throws RequestInvokeException リポジトリノード取得エラー
     */
    public String[] repositoryGetCreatorList(Credential cred, String repo) throws RequestInvokeException;

    /**
     * リポジトリから作成ノード情報を取得します。
     * 
     * @param cred Credential
     * @param repo リポジトリ名
     * @return 作成ノード情報表
     * @throws RequestInvokeException リポジトリ作成ノード情報取得エラー
     */
    public SequenceMap<String, String[]> repositoryGetCreatorStruct(Credential cred, String repo) throws RequestInvokeException;

    /**
     * リポジトリ削除情報を取得します。
     * 
     * @param cred Credential
     * @param repo リポジトリ名
     * @return リポジトリ削除情報
     * @throws RequestInvokeException リポジトリ削除情報取得エラー
     */
    public GroupNodeDeleteInfo repositoryGetGroupNodeDeleteInfo(Credential cred, String repo) throws RequestInvokeException;

    /**
     * 指定のリポジトリ削除情報を処理します。
     * 
     * @param cred Credential
     * @param node リポジトリ削除情報
     * @throws RequestInvokeException リポジトリ削除情報処理エラー
     */
    public void repositoryProcessGroupNodeDeleteInfo(Credential cred, GroupNodeDeleteInfo node) throws RequestInvokeException;

    /**
     * 対象の group node を変更します。
     * 
     * @param cred Credential
     * @param repo リポジトリ名
     * @param node ノード名
     * @throws RequestInvokeException ノード変更エラー
     */
    public void repositoryChangeGroupNode(Credential cred, String repo, String node) throws RequestInvokeException;

    /**
     * Logic の属性情報を取得します。
     * 
     * @param cred Credential
     * @param repo リポジトリ名
     * @param key Logic キー
     * @return 属性情報
     */
    public CommonResponse repositoryGetLogicAttribute(Credential cred, String repo, String key);

    /**
     * 登録タイプの変更を行います。
     * 
     * @param cred Credential
     * @param repo リポジトリ名
     * @param logic Logic キー
     * @param type 登録タイプ
     * @return 変更結果
     */
    public CommonResponse repositoryUpdateLogicType(Credential cred, String repo, String logic, String type);

    /**
     * ロジックパラメータメタデータの再読み込みを行います。
     * 
     * @param cred Credential
     * @param repo リポジトリ名
     * @param key ロジックキー
     * @return reload 結果
     * @throws RequestInvokeException パラメータメタデータ再読み込みエラー
     */
    public CommonResponse repositoryReloadLogicParameterMetaData(Credential cred, String repo, String key) throws RequestInvokeException;

    /**
     * ロジックパラメータ情報を更新します。
     * 
     * @param cred Credential
     * @param repo リポジトリ名
     * @param key ロジックキー
     * @param root パラメータ情報
     * @return 更新結果
     * @throws RequestInvokeException ロジックパラメータ情報更新エラー
     */
    public CommonResponse repositoryUpdateLogicParameterRoot(Credential cred, String repo, String key, ParameterRoot root) throws RequestInvokeException;

    /**
     * 対象のロジックパラメータ情報を取得します。
     * 
     * @param cred Credential
     * @param repo リポジトリ名
     * @param key ロジックキー
     * @return ロジックパラメータ情報
     * @throws RequestInvokeException ロジックパラメータ情報取得エラー
     */
    public ParameterRoot repositoryGetLogicParameterRoot(Credential cred, String repo, String key) throws RequestInvokeException;

    /**
     * logic のコンテンツを取得します。
     * 
     * @param cred Credential
     * @param repo リポジトリ名
     * @return logic コンテンツ
     * @throws RequestInvokeException logic コンテンツ取得エラー
     */
    public CommonRepositoryRoot repositoryGetLogicRepositoryRoot(Credential cred, String repo) throws RequestInvokeException;

    /**
     * logic を削除します。
     * 
     * @param cred Credential
     * @param repo 対象のリポジトリ名
     * @param key ロジックキー
     * @return 削除結果
     * @throws RequestInvokeException Logic 削除エラー
     */
    public CommonResponse repositoryDeleteLogic(Credential cred, String repo, String key) throws RequestInvokeException;

    /**
     * logic を新規登録します。
     * 
     * @param cred Credential
     * @param repo 対象のリポジトリ名
     * @param node Logic コンテンツ
     * @return 新規登録結果
     * @throws RequestInvokeException Logic 新規登録エラー
     */
    public CommonResponse repositoryCreateLogic(Credential cred, String repo, InformationNode node) throws RequestInvokeException;

    /**
     * logic の更新を行います。
     * 
     * @param cred Credential
     * @param repo 対象のリポジトリ名
     * @param node Logic ノード
     * @return 更新結果
     * @throws RequestInvokeException Logic 更新エラー
     */
    public CommonResponse repositoryUpdateLogic(Credential cred, String repo, InformationNode node) throws RequestInvokeException;

    /**
     * LogicGroup を作成します。
     * 
     * @param cred Credential
     * @param repo 対象のリポジトリ名
     * @param group 作成する LogicGroup情報
     * @return logic コンテンツ
     * @throws RequestInvokeException Logicグループ作成エラー
     */
    public CommonRepositoryRoot repositoryCreateLogicGroup(Credential cred, String repo, CommonGroupNode group) throws RequestInvokeException;

    /**
     * LogicGroup 情報を更新します。
     * 
     * @param cred Credential
     * @param repo 対象のリポジトリ名
     * @param group 更新する LogicGroup情報
     * @return logic コンテンツ
     * @throws RequestInvokeException Logicグループ更新エラー
     */
    public CommonRepositoryRoot repositoryUpdateLogicGroup(Credential cred, String repo, CommonGroupNode group) throws RequestInvokeException;

    /**
     * LogicGroup 情報を削除します。
     * 
     * @param cred Credential
     * @param repo 対象のリポジトリ名
     * @param group 削除する LogicGroup情報
     * @return logic コンテンツ
     * @throws RequestInvokeException Logicグループ削除エラー
     */
    public CommonRepositoryRoot repositoryDeleteLogicGroup(Credential cred, String repo, CommonGroupNode group) throws RequestInvokeException;

    // ----- スケジューラ

    /**
     * 現在登録されている定期処理の情報を取得します。
     * 
     * @param cred Credential
     * @param name スケジュール名
     * @return 定期処理情報
     */
    public String scheduleGetCurrentInfo(Credential cred, String name);

    /**
     * タイマー設定を再読み込みします。
     * 
     * @param cred Credential
     * @param name 定期処理名
     * @param result 再読み込み対象
     * @return 再読み込み結果
     */
    public CommonResponse scheduleReloadTimer(Credential cred, String name, String result);

    /**
     * 新規作成用の schedule info をリクエストします。
     * 
     * @param cred Credential
     * @param name スケジュール名
     * @return schedule info
     */
    public ScheduleInfoNode scheduleCreateInfo(Credential cred, String name);

    /**
     * schedule info を更新します。
     * 
     * @param cred Credential
     * @param info 更新対象の schedule info
     * @return 更新結果
     */
    public CommonResponse scheduleUpdateInfo(Credential cred, ScheduleInfoNode info);

    // ----- 認証

    /**
     * ユーザ一覧を取得します。
     * 
     * @param cred Credential
     * @return ユーザ一覧
     */
    public CommonResponse authGetUserList(Credential cred);

    /**
     * ユーザアカウントを登録します。
     * 
     * @param cred Credential
     * @param userId ユーザ ID
     * @param password パスワード
     * @param name 名前
     * @param comment コメント
     * @param grant 付与権限
     * @return 登録結果
     */
    public CommonResponse authCreateUserAccount(Credential cred, String userId, String password, String name, String comment, int grant);

    /**
     * ユーザアカウントを削除します。
     * 
     * @param cred Credential
     * @param userId ユーザ ID
     * @return 削除結果
     */
    public CommonResponse authDropUserAccount(Credential cred, String userId);

    /**
     * ユーザグループを登録します。
     * 
     * @param cred Credential
     * @param group 名前
     * @param comment コメント
     * @param grant 付与権限
     * @return 登録結果
     */
    public CommonResponse authCreateUserGroup(Credential cred, String group, String comment, int grant);

    /**
     * ユーザグループ一覧を取得します。
     * 
     * @param cred Credential
     * @return ユーザグループ一覧
     */
    public CommonResponse authGetUserGroupList(Credential cred);

    /**
     * ユーザグループを削除します。
     * 
     * @param cred Credential
     * @param group ユーザグループ名
     * @return 削除結果
     */
    public CommonResponse authDropUserGroup(Credential cred, String group);

    // ----- 実行

    /**
     * 対象の PID を実行します。
     * 
     * @param cred Credential
     * @param pid 実行対象 PID
     * @param keyword キーワード
     * @param parameter パラメータ
     * @param isRunning 実行フラグ
     * @return 実行結果
     */
    public CommonResponse invoke(Credential cred, String pid, String keyword, CommonRequest parameter, boolean isRunning);

    /**
     * BPEL フレームワーク内で単独実行します。
     * 
     * @param cred Credential
     * @param pid 実行対象 bpelId
     * @param parameter パラメータ
     * @return 実行結果
     */
    public CommonResponse execute(Credential cred, String pid, CommonRequest parameter);

    /**
     * プロセスの呼び出しログを検索します。
     * 
     * @param cred Credential
     * @param pid プロセス pid
     * @param from 開始時刻
     * @param to 終了時刻
     * @param exclude 除外文字列
     * @return 検索結果
     */
    public ISheet searchProcessInvokeLog(Credential cred, String pid, String from, String to, List<String> exclude);

    /**
     * プロセスのエラーログを検索します。
     * 
     * @param cred Credential
     * @param pid プロセス pid
     * @param from 開始時刻
     * @param to 終了時刻
     * @return 検索結果
     */
    public ISheet searchProcessErrorLog(Credential cred, String pid, String from, String to);

    /**
     * 外部システムの呼び出しを行います。
     * 
     * @param cred Credential
     * @param name システム名
     * @param operation オペレーション
     * @param parameterMap パラメータマップ
     * @param buffer 送信バッファ
     * @return 実行結果
     */
    public CommonResponse invokeExternalSystem(Credential cred, String name, String operation, Map<String, Object> parameterMap, Object buffer);
}

// EOF
