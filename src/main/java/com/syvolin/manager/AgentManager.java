/*
 * Client-side calls for agent features. Each request method builds a form parameter string, posts
 * it with MyHttpHelper.sendPost to a URL from MyConstance, and hands the reply to a parser that
 * checks return_code before it reads the data object or array. APK names and URLs come from an
 * agent tag that falls back to "360" when it is null or empty. getAgentUserInfo stores its parsed
 * result in the static agent field. Parsers log JSON errors and return either null or the list
 * built so far.
 */
package com.syvolin.manager;

import com.syvolin.http.MyHttpHelper;
import com.syvolin.model.Agent;
import com.syvolin.model.AgentAppInfo;
import com.syvolin.model.AgentDrawDetail;
import com.syvolin.model.AgentUser;
import com.syvolin.model.MoneyDetail;
import com.syvolin.utils.L;
import com.syvolin.utils.MyConstance;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentManager {
    /**
     * Built once at class load from MyConstance.HTTP_HOST; it is public and non-final, and
     * getAgentDownloadUrl reads whatever value it holds at call time.
     */
    public static String APK_BASE_DOWNLOAD_URL = MyConstance.HTTP_HOST+"/sywapp/application/apks/";   //基座下载地址

    /**
     * Within these methods only getAgentUserInfo writes this field: a reply that fails to parse
     * sets it to null, and a null reply leaves it unchanged.
     */
    public static Agent agent = null;

    private static HashMap<String,String> AndroidLevelHashMap = null;
    /**
     * Built on the first call and reused afterwards. Keys are Android API levels as strings and
     * values are their release names; for example "23" maps to "6.0" and "20" to "4.4W". Levels
     * outside 16 to 24 get null from get.
     */
    public static HashMap<String,String> getAndroidLevelHashMap()
    {
        if(AndroidLevelHashMap == null)
        {
            AndroidLevelHashMap = new HashMap<>();
            AndroidLevelHashMap.put("24","7.0");
            AndroidLevelHashMap.put("23","6.0");
            AndroidLevelHashMap.put("22","5.1");
            AndroidLevelHashMap.put("21","5.0");
            AndroidLevelHashMap.put("20","4.4W");
            AndroidLevelHashMap.put("19","4.4");
            AndroidLevelHashMap.put("18","4.3");
            AndroidLevelHashMap.put("17","4.2");
            AndroidLevelHashMap.put("16","4.1");
        }
        return AndroidLevelHashMap;
    }

    //获取代理app升级download地址
    public static String getAgentDownloadUrl(String self_agent_tag)
    {
        // The tag is normalized only inside getApkName, so a null tag still yields the "360" APK
        // name here.
        String downloadUrl = APK_BASE_DOWNLOAD_URL + getApkName(self_agent_tag);
        return downloadUrl;
    }

    //获取代理app推广地址
    public static String getAgentPromoteUrl(String self_agent_tag)
    {
        self_agent_tag = ( ( (self_agent_tag == null) || self_agent_tag.isEmpty() ) ? "360" : self_agent_tag );
        String downloadUrl = MyConstance.GET_AGENT_PROMOTE_URL + getApkName(self_agent_tag);
        return downloadUrl;
    }

    /**
     * Example: tag "abc" gives "syw_abc_release.apk"; null or "" gives "syw_360_release.apk".
     */
    public static String getApkName(String self_agent_tag)
    {
        self_agent_tag = ( ( (self_agent_tag == null) || self_agent_tag.isEmpty() ) ? "360" : self_agent_tag );
        return "syw"+"_" + self_agent_tag + "_" + "release.apk";
    }

    public static AgentAppInfo getAgentAppInfo(String self_agent_tag)
    {
        String url=MyConstance.GET_AGENT_APP_INFO;
        String param="apk_name="+getApkName(self_agent_tag);
        // A null reply returns null directly; otherwise parserAgentAppInfo returns null unless
        // return_code is 1 and every expected field is present.
        String result= MyHttpHelper.sendPost(url, param);
        if(result == null)
        {
            return null;
        }
        return parserAgentAppInfo(result);
    }

//生成代理app
    public static boolean generateAgentApp(String user_name,String web_token,String self_agent_tag)
    {
        String url=MyConstance.GENERATE_AGENT_APP;
        String param="user_name="+user_name+"&"+ "web_token="+web_token + "&agent_tag="+self_agent_tag;
        String result= MyHttpHelper.sendPost(url, param);
        // Stays false for a null reply, for a code other than 1, or for any exception while
        // parsing, because the catch swallows it.
        boolean flag = false;
        if(result != null) {
            try
            {
                JSONObject reponse=new JSONObject(result);
                int return_code = reponse.getInt("return_code");
                if (return_code == 1) {
                    flag = true;
                }
            }catch (Exception e)
            {

            }

        }
        return flag;
    }
    //得到自己的使用赚钱详细列表
    public static ArrayList<MoneyDetail> getUserMakeMoneyAgentList(String user_name,String web_token)
    {
        String url=MyConstance.GET_USER_MAKE_MONEY_ORDERS_AGENT;
        String param="user_name="+user_name+"&"+ "web_token="+web_token;
        String result= MyHttpHelper.sendPost(url, param);
        // The reply goes straight to CoinManager.parserMoneyDetail, which returns an empty list
        // when return_code is not 1.
        L.l("====MoneyDetailAgent detail:"+result);
        return CoinManager.parserMoneyDetail(result);
    }

    //得到自己的信息
    public static Agent getAgentUserInfo(String user_name,String web_token)
    {
        String url=MyConstance.GET_AGENT_INFO;
        String param="user_name="+user_name+"&"+ "web_token="+web_token;
        String result= MyHttpHelper.sendPost(url, param);
        if(result != null)
        {
            // A non-null reply always overwrites the cached agent, even with null when parsing
            // fails; a null reply keeps the previous cache and returns null.
            agent = parserAgentInfo(result);
            return agent;
        }else {

            return null;
        }

    }
    //代理下级用户列表
    public static ArrayList<AgentUser> getAgentUsersList(String user_name,String web_token,String self_agent_tag)
    {
        String url=MyConstance.GET_AGENT_USERS_LIST;
        String param="user_name="+user_name+"&"+ "web_token="+web_token+ "&agent_tag="+self_agent_tag;
        String result= MyHttpHelper.sendPost(url, param);
        L.l("=======AgentUserList:"+result);

        // Returns null when there is no reply, but a possibly empty list for a reply that parses,
        // so callers must handle both cases.
        if(result != null)
        {
            return parserAgentUserResult(result);
        }
        return null;
    }

    //代理下级用户列表
    private static ArrayList<AgentUser> parserAgentUserResult(String result)
    {
        ArrayList<AgentUser> userList = new ArrayList<>();

        if(result != null) {
            try {
                JSONObject object = new JSONObject(result);
                int status = object.getInt("return_code");
                if (status == 1) {
                    String data = object.getString("data");
                    if (data != null) {
                        JSONArray jsonArray = new JSONArray(data);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            int from_time=-1;
                            int end_time=-1;
                            int update_time=-1;
                            // The three times are read in order inside one try, so the first
                            // missing or non-integer field stops the rest. For example, if
                            // from_time reads but end_time is missing, from_time keeps its value
                            // while end_time and update_time stay -1.
                            try {
                                    from_time= jsonObject.getInt("from_time");
                                    end_time = jsonObject.getInt("end_time");
                                    update_time = jsonObject.getInt("update_time");
                             }catch (Exception e)
                            {

                            }
                            // These fields are required: a JSONException here ends the loop, and
                            // the users already added are still returned.
                            String username = jsonObject.getString("username");
                            String nickname = jsonObject.getString("nickname");
                            String headimgurl = jsonObject.getString("headimgurl");
                            int group_id = jsonObject.getInt("group_id");
                            AgentUser user = new AgentUser( from_time,end_time, username, nickname, headimgurl, group_id,update_time);
                            userList.add(user);
                        }
                    }
                }
            } catch (JSONException e) {
                L.l("=========json exception:"+e.toString());
            }
        }
        return userList;
    }

    public static ArrayList<AgentDrawDetail> getAgentDrawMoneyList(String user_name,String web_token)
    {
        String url = MyConstance.GET_DRAW_ORDERS_AGENT;
        String param="user_name="+user_name+"&"+ "web_token="+web_token;
        String result = MyHttpHelper.sendPost(url, param);
        L.l("====draw agent detail:"+result);
        // A null reply becomes an empty list rather than null, unlike in getAgentUsersList.
        if(result == null)
        {
            return new ArrayList<>();
        }
        return parserDrawDetail(result);
    }

    public static ArrayList<AgentDrawDetail> parserDrawDetail(String result)
    {
        ArrayList<AgentDrawDetail> list = new ArrayList<>();
        try{
            JSONObject object = new JSONObject(result);
            int return_code = object.getInt("return_code");
            if(return_code == 1)
            {
                // data is read as text and parsed again as an array. Each entry must have all
                // seven fields, or parsing stops and only the entries gathered so far are
                // returned.
                String data = object.getString("data");
                if(data != null)
                {
                    JSONArray jsonArray = new JSONArray(data);
                    for(int i=0;i<jsonArray.length();i++)
                    {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String name = jsonObject.getString("name");
                        String money = jsonObject.getString("money");
                        String partner_trade_no =  jsonObject.getString("partner_trade_no");
                        int update_time =  jsonObject.getInt("update_time");
                        int create_time =  jsonObject.getInt("create_time");
                        int status =  jsonObject.getInt("status");
                        String returnMessage =  jsonObject.getString("return_message");
                        AgentDrawDetail drawDetail = new AgentDrawDetail(name,money,partner_trade_no,update_time,create_time,status,returnMessage);
                        list.add(drawDetail);
                    }
                }
            }
        }catch (JSONException e)
        {
            L.l(e.toString());
        }
        return list;
    }

    private static Agent parserAgentInfo(String result)
    {
        try{
            JSONObject object = new JSONObject(result);
            int status = object.getInt("return_code");
            // Both codes 1 and 2 are accepted, but only code 1 reads agent_tag, so a code 2 reply
            // leaves the tag as the empty string.
            if (status == 1 || status == 2) {
                String data = object.getString("data");
                if (data != null) {
                    JSONObject jsonObject = new JSONObject(data);
                    int agent_group_id = jsonObject.getInt("agent_group_id");
                    String agent_tag = "";
                    if(status == 1) { agent_tag = jsonObject.getString("agent_tag");}
                    String agent_money=jsonObject.getString("agent_money");
                    int from_time =  jsonObject.getInt("from_time");
                    int end_time =  jsonObject.getInt("end_time");
                    // The setters are chained on the object from Agent.Instance(), and that object
                    // is returned and then cached by getAgentUserInfo.
                    return Agent.Instance().setAgentGroupId(agent_group_id).setAgentTag(agent_tag).setFromTime(from_time).setEndTime(end_time).setAgentMoney(agent_money);
                }
            }
        }catch (JSONException e) {
            L.l(e.toString());
        }
            return null;
    }

    public static  boolean generateAgentApp()
    {
        return true;
    }
    private static AgentAppInfo parserAgentAppInfo(String result)
    {
        try{
            JSONObject object = new JSONObject(result);
            int status = object.getInt("return_code");
            if (status == 1 ) {
                String data = object.getString("data");
                if (data != null) {
                    // The first key read below is fetched only so that its absence throws and the
                    // whole reply yields null; its value is discarded.
                    JSONObject jsonObject = new JSONObject(data);
                    //只校验字段存在
                    jsonObject.getString("UMENG_APPKEY");
                    String UMENG_CHANEL = jsonObject.getString("UMENG_CHANNEL");
                    String AGENT_TAG=jsonObject.getString("AGENT_TAG");
                    String appName = jsonObject.getString("label");
                    String packageName = jsonObject.getString("sys_name");
                    String version_name =  jsonObject.getString("version");
                    String version_code =  jsonObject.getString("version_code");
                    String minSdk =  jsonObject.getString("sdk_version");
                    // file_size must be an integer; every other field is read as text, including
                    // version_code and sdk_version.
                    int file_size = jsonObject.getInt("file_size");
                    return new AgentAppInfo(UMENG_CHANEL,AGENT_TAG,appName,packageName,version_name,version_code,minSdk,file_size);
                }
            }
        }catch (JSONException e) {
            L.l(e.toString());
        }
        return null;
    }
}
