/*
 * Holds, as public static fields, every web-service address the client calls, plus three page
 * links, two colour strings, an app identifier and two boolean flags. Each service address repeats
 * one host and path prefix and differs only in its final script name, so moving the backend means
 * editing every such string in the class. No field is final, so any code can reassign a value at
 * run time, and readers then see whatever was last written rather than a compile-time constant.
 * Because the values are not constants, javac does not copy them into calling classes, and
 * changing a string here takes effect for all readers.
 */
package com.norlator.config;

public class Endpoints {

    /**
     * loginUser targets user_login.php, while userLogin further down targets login.php; these are
     * two distinct addresses, so a caller must pick the one whose script matches the request it
     * builds.
     */
    public static String loginUser = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/user_login.php";
    public static String forgotPassword = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/forgot_password.php";
    /**
     * Addresses with provider in their names are spread across this class as separate fields
     * rather than built from a shared prefix, so each has to be edited on its own.
     */
    public static String userProviders = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/user_providers.php";
    public static String listIndustry = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/list_industry.php";
    public static String listSubindustry = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/list_subindustry.php";
    public static String listCountry = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/list_country.php";
    public static String listState = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/list_state.php";
    public static String updateAddProvider = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/update_add_provider.php";
    public static String deleteHideProvider = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/delete_hide_provider.php";
    public static String viewStat = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/view_stat.php";
    public static String listOffice = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/list_office.php";
    public static String updateLatLng = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/update_laglng.php";
    public static String viewDiscounts = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/view_discounts.php";
    public static String lockProvider = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/lock_provider.php";
    public static String profileView = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/profile_view.php";
    public static String profileUpdate = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/profile_update.php";
    public static String savePicture = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/savepicture.php";
    public static String createPassword = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/create_password.php";
    public static String viewProviderDetails = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/view_provider_details.php";
    /**
     * browseOfficeAgents and searchOfficeAgents, near the end, name different scripts, so the two
     * are not interchangeable.
     */
    public static String browseOfficeAgents ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/browse_office_agents.php";
    public static String recordActivity ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/record_activity.php";
    public static String recordShareActivity ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/record_share_activity.php";
    public static String promoteToContacts ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/promote_to_contacts.php";
    /**
     * Each token-related address here, and refreshTokens below, is its own field with its own
     * script, so changing one token endpoint leaves the rest untouched.
     */
    public static String userSocialTokens ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/user_social_tokens.php";
    public static String saveTokens ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/save_tokens.php";
    public static String saveTwitterToken ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/save_twitter_token.php";
    public static String saveLinkedinToken ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/save_linkedin_token.php";
    public static String subscribePost ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/subscribe_post.php";
    public static String promoteToContactsSend ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/promote_to_contacts_send.php";
    public static String viewPastPreferredAgents ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/view_past_preferred_agents.php";
    /**
     * clientSignup and register, further down, name different scripts; both are kept as separate
     * fields.
     */
    public static String clientSignup = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/client_signup.php";
    public static String validateInviteCode = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/validate_invite_code.php";
    public static String refreshTokens = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/refresh_tokens.php";
    public static String sortProviders = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/sort_providers.php";
    public static String viewRequests = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/view_requests.php";
    /**
     * acceptDenyRequestAlt below holds exactly the same address as this field, so editing one
     * leaves the other pointing at the old value unless both are changed.
     */
    public static String acceptDenyRequest = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/accept_deny_request.php";
    public static String mortgageAssets = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/mortgage_assets.php";
    public static String ipToLocation = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/ip_to_location.php";
    /**
     * Same string as acceptDenyRequest but an independent field: reassigning either one at run
     * time does not affect the other.
     */
    public static String acceptDenyRequestAlt = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/accept_deny_request.php";
    public static String addInvite = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/add_invite.php";
    /**
     * A plain boolean among the addresses; like every field here it is non-final, so it starts at
     * false and then holds whatever was last assigned.
     */
    public static boolean defaultFlag = false;

    //Lists WebServices
    public static String shareList ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/share_list.php";
    /**
     * From here the addresses are mixed with non-service values: list scripts, then colour and
     * page-link strings, then message, referral and account scripts.
     */
    public static String leaveList ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/leave_list.php";
    public static String saveListImage ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/save_list_image.php";
    public static String updateAddList ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/update_add_list.php";
    public static String listMembers ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/list_members.php";
    public static String deleteListMember ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/delete_list_member.php";
    public static String sortLists ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/sort_lists.php";
    public static String sendEmail ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/send_email.php";
    public static String userAlreadyLogin ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/user_already_login.php";
    public static String userIndustry ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/user_industry.php";
    public static String createList ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/create_list.php";
    public static String addAgent ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/add_agent.php";
    public static String saveListReferral ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/save_list_referral.php";
    public static String saveListPublic ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/save_list_public.php";
    public static String saveInviteCode ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/save_invite_code.php";
    public static String saveListReward ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/save_list_reward.php";
    public static String listDetails ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/list_details.php";
    public static String deleteList ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/delete_list.php";
    public static String searchList ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/search_list.php";
    public static String addList ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/add_list.php";
    /**
     * accentColor and themeColor, at the end, hold the same #RRGGBB string; they are separate
     * fields, so changing one does not change the other.
     */
    public static String accentColor = "#E33E87";
    /**
     * These three page links use plain http on a different host from the service scripts, so they
     * do not share the service prefix and must be edited separately.
     */
    public static String rewardsPage = "http://www.website.example/rewards";
    public static String privacyPage = "http://www.website.example/privacy";
    public static String termsPage = "http://www.website.example/terms";

    //Message WebServices
    public static String userMessage ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/user_message.php";
    public static String deleteUserMessage ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/delete_user_message.php";

    //Request Webservices
    public static String submitReferral ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/submit_referral.php";

    /**
     * Starts true, opposite to defaultFlag's false; both are mutable statics, and nothing in this
     * class reads or sets them.
     */
    public static boolean defaultEnabled = true;

    /**
     * register and userLogin sit beside clientSignup and loginUser but name different scripts, so
     * signup and login each have two addresses to choose between.
     */
    public static String register = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/register.php";
    public static String userLogin = "https://admin.backend.example/admin/app/webroot/webservices/clientappv10/login.php";
    public static String searchOfficeAgents ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/search_office_agents.php";
    /**
     * viewVendorDetails and viewProviderDetails name different scripts.
     */
    public static String viewVendorDetails ="https://admin.backend.example/admin/app/webroot/webservices/clientappv10/view_vendor_details.php";

    /**
     * Stored as a String rather than a number, so code that needs it as an integer has to parse it
     * first.
     */
    public static String appId = "141";
    public static String themeColor = "#E33E87";
}
