/*
 * Drives community administration through Compose semantics against the stub server, checking both
 * what the screens show and what the server stored. Helpers find nodes by text, label or content
 * description and tap them through the click action. Waits poll the UI or the server until a
 * condition holds. Each test signs in through start, either with no name or as yuzu. Some tests
 * seed the server first with server.call or mod, so that a role or rule exists before the app
 * loads.
 */
package chat.inorivoice.android

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import chat.inorivoice.stub.ids
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

// Community administration run from MainActivity against the stub server: the server menu's sheets, as a member with
// the rights and without them.
class AdminTest : AppTest() {
    /**
     * Sends the click semantics action instead of a touch gesture.
     */
    private fun tap(node: SemanticsNodeInteraction) = node.performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Needs exactly one clickable node with that text; none or several make the onNode lookup
     * fail.
     */
    private fun tap(text: String) = tap(ui.onNode(hasText(text) and hasClickAction()))
    /**
     * True when at least one node carries the description, and does not fail when there are none.
     */
    private fun shown(description: String) = ui.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Picks the last clickable match, used when a sheet's Save sits above the editor's own Save.
     */
    private fun last(text: String) = ui.onAllNodes(hasText(text) and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }

    /** Taps [text] once it takes taps: the rules sheet takes no change while the last one's reload runs. */
    private fun tapEnabled(text: String) {
        // runCatching turns a failed assertion into false, so waitUntil polls again instead of
        // ending the test.
        waitUntil("\"$text\" enabled") { runCatching { ui.onNode(hasText(text) and hasClickAction()).assertIsEnabled() }.isSuccess }
        tap(text)
    }

    /**
     * Replaces the whole text of the field whose label matches, through SetText instead of key
     * presses.
     */
    private fun type(label: String, text: String) =
        ui.onNode(hasSetTextAction() and hasText(label)).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

    /** The switch or checkbox beside a label (a row's children are siblings of all the sheet's, so the one level with it). */
    private fun toggle(label: String): SemanticsNodeInteraction {
        // The label's vertical centre in root coordinates. For example, a label at 300 px that is
        // 40 px tall gives y = 320.
        val y = ui.onNodeWithText(label).fetchSemanticsNode().let { it.positionInRoot.y + it.size.height / 2 }
        // Matches a toggleable whose own span holds that centre. A switch at top 296 and height 48
        // gives 24, inside 0..48, while one in the next row gives a negative gap and is skipped.
        return ui.onNode(isToggleable() and hasAnySibling(hasText(label)) and SemanticsMatcher("beside $label") { y - it.positionInRoot.y in 0f..it.size.height.toFloat() })
    }

    /** Opens the community's menu and one of its actions; with none, leaves it open. */
    private fun menu(action: String? = null) {
        // Waits for a channel name first, so the server menu is tapped only once the community has
        // loaded.
        waitFor("general")
        tap(ui.onNode(hasContentDescription("Server menu")))
        // With no action, "Leave server" marks the menu as open, since even a member without
        // rights sees it.
        waitFor(action ?: "Leave server")
        action?.let(::tap)
    }

    /** The channel editor closes once its save is answered; opening it again before that would be closed with it. */
    private fun editorClosed() = waitUntil("the channel editor closed") { ui.onAllNodes(hasSetTextAction() and hasText("Name")).fetchSemanticsNodes().isEmpty() }

    /**
     * Reads the stub server's own record, not the app's copy, so asserts check what was stored.
     */
    private fun community(id: Int) = server.communities.first { it.id() == id }

    /** Gives yuzu a role "Mod" at position 5 holding [permissions]. */
    private fun mod(vararg permissions: String): JSONObject =
        server.call(1, "communities.roles.create", obj("communityId" to 1, "name" to "Mod", "position" to 5, "permissions" to JSONArray(permissions)))
            .let { it as JSONObject }.also { server.call(1, "communities.roles.assign", obj("communityId" to 1, "roleId" to it.id(), "userId" to 2, "assigned" to true)) }

    /**
     * The owner renames the community and uploads an icon. Then they lose ownership and the role
     * holding MANAGE_SETTINGS, so the next save is refused.
     */
    @Test fun settingsSaveRenamesTheRailUploadAnIconAndAFailedSaveShowsItsError() {
        start()
        menu("Server settings")
        type("Name", "Lounge Two")
        tap("Save")
        waitUntil("the rail renamed") { shown("Lounge Two") }
        assertEquals("Lounge Two", community(1).s("name"))
        menu("Server settings")
        tap("Choose rounded icon")
        // The picked file is answered through Robolectric's shadow of the activity, as the result
        // of the intent it started.
        app!!.onActivity {
            val picked = Intent().setData(TestFiles.add("icon.png", "image/png", byteArrayOf(1, 2, 3)))
            shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked)
        }
        // Waits on the app's model for the icon before checking the server's record of the file
        // name.
        waitUntil("the icon uploaded") { model().communities.first { it.id() == 1 }.optJSONObject("icon") != null }
        assertEquals("icon.png", community(1).getJSONObject("icon").s("name"))
        // Leaves the first stub user, the one signed in, with only role 2 and passes ownership to
        // user 2, which removes the rights the save needs.
        server.users[0].put("roleIds", JSONArray(listOf(2)))
        community(1).put("ownerId", 2)
        type("Name", "Lounge Three")
        tap("Save")
        waitFor("Missing permission MANAGE_SETTINGS")
        // The refused save leaves the sheet open, with the typed name still in its field.
        ui.onNodeWithText("Lounge Three").assertExists()
    }

    /**
     * A member with no management rights sees the rules sheet but none of its editing controls.
     */
    @Test fun aMemberWithoutRightsSeesOnlyRulesAndLeave() {
        start("yuzu")
        menu()
        // Checked only after the menu is open, so absence means hidden rather than not yet loaded.
        for (hidden in listOf("Server settings", "Channels & categories", "Roles")) ui.onNodeWithText(hidden).assertDoesNotExist()
        tap("Server rules & permissions")
        waitFor("Accept the latest rules before sending messages or joining voice.")
        ui.onNodeWithText("Save rules").assertDoesNotExist()
        ui.onNodeWithText("Member timeout").assertDoesNotExist()
    }

    /**
     * Saving rules raises the revision to 1, accepting them removes the prompt, and a one-hour
     * timeout for yuzu reaches the server.
     */
    @Test fun rulesAreSavedAndAcceptedAndAMemberIsTimedOut() {
        start()
        menu("Server rules & permissions")
        type("Community rules", "Be kind")
        tap("Save rules")
        tapEnabled("Accept latest rules")
        assertEquals(1, community(1).optInt("rulesRevision"))
        gone("Accept latest rules")
        tap("Yuzu")
        tap("1 hour")
        tapEnabled("Apply timeout")
        waitUntil("yuzu timed out") { server.admin.timedOut(2, 1) }
    }

    /**
     * Rules and a 60-minute timeout are set on the server before sign-in, so yuzu's first view of
     * the sheet already has them.
     */
    @Test fun aTimedOutMemberSeesTheTimeoutAndWhatTheyMayDoPerChannelAndAcceptsTheRules() {
        server.call(1, "communities.rules.update", obj("communityId" to 1, "rules" to "Be kind"))
        server.call(1, "communities.timeouts.set", obj("communityId" to 1, "userId" to 2, "minutes" to 60))
        start("yuzu")
        menu("Server rules & permissions")
        waitUntil("the timeout shown") { ui.onAllNodes(hasText("Timeout ends: ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // While timed out, the permission line shows View channels alone; the combined line with
        // Send messages must not appear.
        ui.onNodeWithText("View channels · Send messages", substring = true).assertDoesNotExist()
        ui.onAllNodes(hasText("View channels")).fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
        tap("Accept latest rules")
        gone("Accept latest rules")
        // Asked of the server as user 2, the accepted revision confirms the tap was recorded for
        // yuzu.
        assertEquals(1, server.call(2, "communities.policy", obj("communityId" to 1)).let { it as JSONObject }.optInt("acceptedRulesRevision"))
    }

    /**
     * Yuzu leaves one community. Leaving the next one shown, whose channels include chatter, is
     * refused with a request to transfer ownership first.
     */
    @Test fun leavingDropsTheCommunityFromTheRailButAnOwnerMustTransferItFirst() {
        start("yuzu")
        menu("Leave server")
        waitUntil("the question") { ui.onAllNodes(hasText("Leave Inori Lounge?", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        tap("Leave server")
        waitUntil("the rail without Inori Lounge") { !shown("Inori Lounge") }
        // community(1) is the server's record, so this checks that membership was really removed.
        assertFalse(2 in community(1).ids("memberIds"))
        waitFor("chatter")
        tap(ui.onNode(hasContentDescription("Server menu")))
        tap("Leave server")
        waitFor("Transfer server ownership before leaving.")
    }

    /**
     * Deleting a category also removes the channels in it, here one that the server added while
     * the sheet was open.
     */
    @Test fun categoriesAreCreatedRenamedAndDeletedWithTheirChannels() {
        start()
        menu("Channels & categories")
        waitFor("New category")
        tap("New category")
        type("Name", "Stage")
        tap("OK")
        waitFor("Stage")
        tap(ui.onNode(hasContentDescription("Edit Stage")))
        type("Name", "Stage Two")
        tap("OK")
        waitFor("Stage Two")
        val stage = server.categories.first { it.s("name") == "Stage Two" }.id()
        // Added straight on the server; the app lists it without any tap.
        server.call(1, "categories.addChannel", obj("categoryId" to stage, "name" to "podium", "type" to "VOICE"))
        waitFor("podium")
        tap(ui.onNode(hasContentDescription("Delete Stage Two")))
        tap("Delete")
        gone("Stage Two")
        assertTrue(server.channels.none { it.s("name") == "podium" })
    }

    /**
     * Creates, fully edits and deletes a forum channel. It then renames a channel of the second
     * community that sits in no category.
     */
    @Test fun aChannelIsCreatedEditedWithForumTagsAndDeletedAndOneInNoCategoryIsReached() {
        start()
        menu("Channels & categories")
        tap(ui.onNode(hasContentDescription("New channel in Voice")))
        type("Name", "podium")
        tap("Forum")
        tap("Save")
        waitUntil("podium made") { shown("Edit podium") }
        editorClosed()
        // s yields text, so the category id is compared as "2".
        assertEquals(listOf("FORUM", "2"), server.channels.first { it.s("name") == "podium" }.let { listOf(it.s("type"), it.s("categoryId")) })
        tap(ui.onNode(hasContentDescription("Edit podium")))
        type("Topic", "Talks")
        tap(toggle("Private channel"))
        type("Slow Mode (seconds)", "30")
        tap(toggle("Require tags for new posts"))
        tap("Add tag")
        tap("Save")
        val podium = server.channels.first { it.s("name") == "podium" }
        waitUntil("podium saved") { podium.has("forumTags") }
        editorClosed()
        // The added tag keeps its default name, "New tag".
        assertEquals(listOf(true, 30, true, "New tag"), listOf(podium.optBoolean("private"), podium.optInt("slowModeSeconds"),
            podium.optBoolean("forumRequireTag"), podium.getJSONArray("forumTags").getJSONObject(0).s("name")))
        tap(ui.onNode(hasContentDescription("Edit podium")))
        tap("Delete channel")
        tap("Delete")
        gone("podium")
        // Night Owls is the other community, and its chatter channel has id 6 on the stub.
        tap(ui.onNode(hasContentDescription("Night Owls")))
        tap(ui.onNode(hasContentDescription("Edit chatter")))
        type("Name", "late-chatter")
        tap("Save")
        waitUntil("chatter renamed") { server.channels.first { it.id() == 6 }.s("name") == "late-chatter" }
    }

    /**
     * Sets a channel override for everyone, then one for yuzu, then clears a role's existing deny,
     * checking each step on the server.
     */
    @Test fun channelOverridesForEveryoneAMemberAndARoleAreSetAndInherited() {
        start()
        menu("Channels & categories")
        tap(ui.onNode(hasContentDescription("Edit announcements")))
        tap("Permissions...")
        tap(ui.onAllNodes(hasText("Deny"))[0])
        tap(last("Save"))
        // Once the permissions sheet closes, only the channel editor's Save remains.
        waitUntil("the permissions sheet closed") { ui.onAllNodes(hasText("Save") and hasClickAction()).fetchSemanticsNodes().size == 1 }
        waitUntil("everyone kept out") { !server.access.allowed(2, 5, "VIEW_CHANNEL") }
        tap("Permissions...")
        // The first clickable Member is the member target tab; a role named Member appears as a
        // second one once the roles load.
        tap(ui.onAllNodes(hasText("Member") and hasClickAction())[0])
        tap("yuzu")
        tap(ui.onAllNodes(hasText("Allow"))[0])
        tap(last("Save"))
        waitUntil("the permissions sheet closed") { ui.onAllNodes(hasText("Save") and hasClickAction()).fetchSemanticsNodes().size == 1 }
        waitUntil("yuzu let in") { server.access.allowed(2, 5, "VIEW_CHANNEL") }
        tap("Permissions...")
        tap("Role")
        // The roles come with the channel's permissions, loaded as the sheet opens.
        waitUntil("the roles listed") { ui.onAllNodes(hasText("Member") and hasClickAction()).fetchSemanticsNodes().size == 2 }
        tap(ui.onAllNodes(hasText("Member") and hasClickAction())[1])
        // Waits until the role's stored deny shows as selected before switching it to Inherit.
        waitUntil("the role's deny loaded") { runCatching { ui.onAllNodes(hasText("Deny"))[1].assertIsSelected() }.isSuccess }
        tap(ui.onAllNodes(hasText("Inherit"))[1])
        tap(last("Save"))
        waitUntil("the permissions sheet closed") { ui.onAllNodes(hasText("Save") and hasClickAction()).fetchSemanticsNodes().size == 1 }
        waitUntil("the role's deny gone") { server.access.allowed(2, 5, "SEND_MESSAGES") }
        // Inherit leaves no override row for role 2 on the server.
        assertTrue(server.access.channelPermissions.none { it.id("roleId") == 2 })
    }

    /**
     * Creates Mod at position 5 with one permission, then assigns it to yuzu with the switch
     * beside the name.
     */
    @Test fun aRoleIsCreatedWithPermissionsAndAssigned() {
        start()
        menu("Roles")
        tap("Create role")
        type("Name", "Mod")
        type("Position", "5")
        tap(toggle("Manage channels"))
        tap("Save")
        // The editor counts as closed once no text field remains anywhere on screen.
        waitUntil("the editor closed") { ui.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        waitFor("Mod")
        val mod = server.access.roles.first { it.s("name") == "Mod" }
        assertEquals(listOf(5, listOf("MANAGE_CHANNELS")), listOf(mod.optInt("position"), mod.optJSONArray("permissions").strings()))
        tap("Mod")
        tap(toggle("Yuzu"))
        // server.users[1] is yuzu, user 2.
        waitUntil("yuzu a Mod") { mod.id() in server.users[1].ids("roleIds") }
    }

    /**
     * Levels show as "Lv" plus the position, and a member with no level shows a dash.
     */
    @Test fun aRolesPositionAndAMembersLevelAreSetAndARoleIsDeleted() {
        val mod = mod()
        start()
        menu("Roles")
        waitFor("Lv 5")
        tap("Lv 5")
        type("Level", "6")
        tap("Save")
        waitFor("Lv 6")
        tap("Yuzu · Lv —")
        type("Level", "3")
        tap("Save")
        waitFor("Yuzu · Lv 3")
        tap("Mod")
        tap("Delete role")
        tap("Delete")
        gone("Mod")
        // Deleting the role also strips it from yuzu's role list.
        assertFalse(mod.id() in server.users[1].ids("roleIds"))
    }

    /**
     * Yuzu holds MANAGE_ROLES through Mod at level 5. Yuzu can raise Member from level 1 to 3, but
     * a change to Mod itself, at yuzu's own level, is refused and Mod stays at 5.
     */
    @Test fun aManagerSetsTheLevelOfARoleBelowTheirOwnButNotOfOneAtIt() {
        val mod = mod("MANAGE_ROLES")
        start("yuzu")
        menu("Roles")
        waitFor("Lv 1")
        tap("Lv 1")
        type("Level", "3")
        tap("Save")
        waitFor("Lv 3")
        assertEquals(3, server.access.roles.first { it.s("name") == "Member" }.optInt("position"))
        tap("Lv 5")
        type("Level", "4")
        tap("Save")
        waitFor("That role ranks at or above you")
        assertEquals(5, mod.optInt("position"))
    }

    /**
     * In a new role's editor, yuzu can switch on only the permissions held through Mod.
     */
    @Test fun aManagerGrantsOnlyPermissionsTheyHold() {
        mod("MANAGE_ROLES")
        start("yuzu")
        menu("Roles")
        tap("Create role")
        toggle("Manage roles").assertIsEnabled()
        toggle("Manage server settings").assertIsNotEnabled()
    }
}
