/*
 * Compose sheets and dialogs for editing the current community's categories, channels and channel
 * permission overrides, all held as JSONObject rows from InoriModel. ChannelManager lists the
 * categories and their channels, then opens TextForm, ChannelEditor or a delete confirmation
 * depending on which of its state holders is non-null. ChannelEditor can in turn open
 * ChannelPermissions. A JSONObject whose id is 0 stands for an item not yet created, and it
 * decides between the add and update actions. Each change goes through m.action, whose callback
 * stores the reply in m.message; the editors close themselves only when that reply is null.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ChannelManager(m:InoriModel,close:()->Unit){
    // Each of these three holders opens its own dialog while non-null, and clearing it closes that
    // dialog; a category with id 0 means a new one.
    var category by remember{mutableStateOf<JSONObject?>(null)}
    var channel by remember{mutableStateOf<JSONObject?>(null)}
    var confirmCategory by remember{mutableStateOf<JSONObject?>(null)}
    ModalBottomSheet(onDismissRequest=close){
        LazyColumn(Modifier.heightIn(max=650.dp),contentPadding=PaddingValues(18.dp)){
            // Seeds a category with id 0 so that the form's submit takes the categories.add
            // branch.
            item{OutlinedButton({category=JSONObject().put("id",0)},Modifier.fillMaxWidth()){Text(m.t("新建分类","New category"))}}
            // A missing position reads as 0 through optInt, so such rows sort first.
            val categories=m.categories.filter{id(it,"communityId")==m.community}.sortedBy{it.optInt("position")}
            // For each category, a header row comes first, then its channels matched by categoryId
            // and sorted by position; the add button seeds a new channel already bound to this
            // category.
            categories.forEach{cat->item{Row(Modifier.fillMaxWidth()){Text(cat.optString("name"),Modifier.weight(1f));IconButton({channel=JSONObject().put("id",0).put("categoryId",id(cat))}){Icon(InoriIcons.add,m.t("新建频道","New channel in")+" "+cat.optString("name"))};IconButton({category=cat}){Icon(InoriIcons.edit,m.t("编辑","Edit")+" "+cat.optString("name"))};IconButton({confirmCategory=cat}){Icon(InoriIcons.delete,m.t("删除","Delete")+" "+cat.optString("name"))}}};items(m.channels.filter{id(it,"categoryId")==id(cat)}.sortedBy{it.optInt("position")}){c->Row(Modifier.fillMaxWidth().padding(start=48.dp)){ListItem({Text(c.optString("name"))},Modifier.weight(1f),supportingContent={Text(c.optString("topic"))});IconButton({channel=c}){Icon(InoriIcons.edit,m.t("编辑","Edit")+" "+c.optString("name"))}}}}
            // Channels in no category come last.
            items(m.channels.filter{id(it,"communityId")==m.community&&id(it,"categoryId")==0}.sortedBy{it.optInt("position")}){c->Row(Modifier.fillMaxWidth()){ListItem({Text(c.optString("name"))},Modifier.weight(1f),supportingContent={Text(c.optString("topic"))});IconButton({channel=c}){Icon(InoriIcons.edit,m.t("编辑","Edit")+" "+c.optString("name"))}}}
        }
    }
    // The form is prefilled with the current name, and the submitted name is trimmed. A new
    // category sends communityId to categories.add; an existing one sends categoryId to
    // categories.update. The form closes as soon as the action is sent, not when the reply
    // arrives.
    category?.let{cat->TextForm(m.t("分类名称","Category name"),listOf(m.t("名称","Name")),{category=null},listOf(s(cat,"name"))){v->val form=obj("name" to v[0].trim());if(id(cat)==0)form.put("communityId",m.community) else form.put("categoryId",id(cat));m.action(if(id(cat)==0)"categories.add" else "categories.update",form,{m.message=it});category=null}}
    // The editor clears the channel holder when it closes, which removes it from composition.
    channel?.let{c->ChannelEditor(m,c){channel=null}}
    // Deleting a category asks for confirmation first because, as the title warns, its channels
    // are removed with it.
    confirmCategory?.let{cat->AlertDialog({confirmCategory=null},confirmButton={TextButton({m.action("categories.delete",obj("categoryId" to id(cat)),{m.message=it});confirmCategory=null}){Text(m.t("删除","Delete"))}},dismissButton={TextButton({confirmCategory=null}){Text(m.t("取消","Cancel"))}},title={Text(m.t("删除分类及其中所有频道？","Delete category and all its channels?"))},text={Text(s(cat,"name"))})}
}

@Composable
fun ChannelEditor(m:InoriModel,ch:JSONObject,close:()->Unit){
    var name by remember{mutableStateOf(s(ch,"name"))}
    var topic by remember{mutableStateOf(s(ch,"topic"))}
    var type by remember{mutableStateOf(s(ch,"type","TEXT"))}
    var isPrivate by remember{mutableStateOf(ch.optBoolean("private"))}
    // Slow mode is edited as text so that the field can be empty while typing; it is parsed again
    // at validation and on save.
    var slowModeDraft by remember{mutableStateOf(ch.optInt("slowModeSeconds").toString())}
    var forumRequiresTag by remember{mutableStateOf(ch.optBoolean("forumRequireTag"))}
    // Keyed on the channel id, so the draft tag list is rebuilt from forumTags only when a
    // different channel is edited.
    val forumTags=remember(id(ch)){mutableStateListOf<ForumTagDraft>().apply{addAll(rows(ch,"forumTags").map{ForumTagDraft(s(it,"id"),s(it,"name"),it.optBoolean("moderated"))})}}
    var categoryId by remember{mutableIntStateOf(id(ch,"categoryId"))}
    var confirmDelete by remember{mutableStateOf(false)}
    var showPermissions by remember{mutableStateOf(false)}
    val isNew=id(ch)==0
    // Slow mode is only checked for existing channels; every forum tag needs a name. A channel may stay in no category.
    val valid=name.isNotBlank()&&(isNew||(slowModeDraft.toIntOrNull()?:-1) in 0..21600)&&forumTags.none{it.name.isBlank()}
    ModalBottomSheet(onDismissRequest=close){Column(Modifier.heightIn(max=650.dp).verticalScroll(rememberScrollState()).padding(18.dp)){
        Text(m.t("频道设置","Channel settings"),fontSize=24.sp);OutlinedTextField(name,{name=it},Modifier.fillMaxWidth(),label={Text(m.t("名称","Name"))});OutlinedTextField(topic,{topic=it},Modifier.fillMaxWidth(),label={Text(m.t("简介","Topic"))})
        // The type can be picked only at creation; afterwards it comes from the channel and
        // decides whether the forum options appear.
        if(isNew)Row{listOf("TEXT","VOICE","FORUM").forEach{FilterChip(type==it,{type=it},{Text(if(it=="TEXT")"Text" else if(it=="VOICE")"Voice" else "Forum")},modifier=Modifier.padding(end=6.dp))}}
        // Only categories of the current community are offered; picking one sets categoryId, and
        // no chip clears it.
        Text(m.t("所属分类","Category"),Modifier.padding(top=12.dp));LazyRow{items(m.categories.filter{id(it,"communityId")==m.community}){c->FilterChip(categoryId==id(c),{categoryId=id(c)},{Text(c.optString("name"))},modifier=Modifier.padding(end=6.dp))}}
        if(!isNew){
            SwitchRow(m.t("私密频道","Private channel"),isPrivate){isPrivate=it}
            // Non-digits are dropped and input is cut to 5 characters, so at most 99999 can be
            // typed; the validity check then caps it at 21600.
            OutlinedTextField(slowModeDraft,{slowModeDraft=it.filter(Char::isDigit).take(5)},label={Text(m.t("慢速模式（秒）","Slow Mode (seconds)"))})
            Text(m.t("最多 21600 秒。管理者不受限制，讨论串独立计时。","Up to 21600 seconds. Moderators bypass it. Each thread has its own timer."))
            if(type=="FORUM"){
                SwitchRow(m.t("发帖必须选择标签","Require tags for new posts"),forumRequiresTag){forumRequiresTag=it}
                ForumTagsEditor(m,forumTags)
            }
        }
        // An update sends every editable field. Tag names are trimmed and tags left empty are
        // dropped, and slow mode falls back to 0 if it does not parse.
        Button({m.run{
            // A new channel sends only its category, trimmed name, type and topic; privacy, slow
            // mode and forum settings can be set only after it exists.
            if(isNew)m.action("categories.addChannel",JSONObject().put("categoryId",categoryId).put("name",name.trim()).put("type",type).put("topic",topic),{m.message=it;if(it==null)close()})
            else m.action("channels.update",JSONObject().put("channelId",id(ch)).put("name",name.trim()).put("categoryId",categoryId).put("topic",topic).put("private",isPrivate).put("slowModeSeconds",slowModeDraft.toIntOrNull()?:0).put("forumRequireTag",forumRequiresTag).put("forumTags",JSONArray(forumTags.map{JSONObject().put("id",it.id).put("name",it.name.trim()).put("moderated",it.moderated)}.filter{it.optString("name").isNotEmpty()})),{m.message=it;if(it==null)close()})
        }},enabled=valid){Text(m.t("保存","Save"))}
        // Permissions and deletion need an existing channel id, so they are hidden for new ones.
        if(!isNew){TextButton({showPermissions=true}){Text(m.t("频道权限...","Permissions..."))};TextButton({confirmDelete=true}){Text(m.t("删除频道","Delete channel"))}}
    }}
    if(showPermissions)ChannelPermissions(m,ch){showPermissions=false}
    // After a successful delete (null reply) the whole editor closes, not just the confirmation.
    if(confirmDelete)AlertDialog({confirmDelete=false},confirmButton={TextButton({m.action("channels.delete",obj("channelId" to id(ch)),{m.message=it;if(it==null)close()});confirmDelete=false}){Text(m.t("删除","Delete"))}},dismissButton={TextButton({confirmDelete=false}){Text(m.t("取消","Cancel"))}},title={Text(m.t("删除频道及其聊天记录？","Delete this channel and its messages?"))})
}

@Composable
fun ChannelPermissions(m:InoriModel,ch:JSONObject,close:()->Unit){
    // In detail, target 0 means no role or member is picked yet; values maps each permission name
    // to 0, 1 or 2.
    val detail=remember{mutableStateOf(JSONObject())};var targetType by remember{mutableStateOf("everyone")};var target by remember{mutableIntStateOf(0)};val values=remember{mutableStateMapOf<String,Int>()}
    // Fetched once per channel id; if the response has no detail object, an empty one is used so
    // the lookups below find nothing.
    LaunchedEffect(id(ch)){m.run{detail.value=m.request("channels.permissions",obj("channelId" to id(ch))).optJSONObject("detail")?:JSONObject()}}
    // 0 = inherit, 1 = allow, 2 = deny
    LaunchedEffect(detail.value,targetType,target){val key=when(targetType){"everyone"->"everyonePermissions";"communityRoleId"->"communityRolePermissions";else->"userPermissions"};listOf("VIEW_CHANNEL","SEND_MESSAGES","JOIN","SPEAK","SHARE_SCREEN","WEBCAM").forEach{name->val row=rows(detail.value,key).firstOrNull{s(it,"permission")==name&&(targetType=="everyone"||id(it,targetType)==target)};values[name]=if(row==null)0 else if(row.optBoolean("allow"))1 else 2}}
    ModalBottomSheet(onDismissRequest=close){Column(Modifier.heightIn(max=650.dp).verticalScroll(rememberScrollState()).padding(18.dp)){
        Text(m.t("频道权限","Channel permissions"),fontSize=24.sp)
        // Changing the type resets target to 0, which disables Save until a new role or member is
        // picked.
        Row{listOf("everyone" to "@everyone","communityRoleId" to m.t("身份组","Role"),"userId" to m.t("成员","Member")).forEach{(value,label)->FilterChip(targetType==value,{targetType=value;target=0},{Text(label)})}}
        // Members come from m.users and roles from the fetched communityRoles; each label falls
        // back from nickname to username to name.
        if(targetType!="everyone")LazyRow{items(if(targetType=="userId")m.users else rows(detail.value,"communityRoles")){item->FilterChip(target==id(item),{target=id(item)},{Text(item.optString("nickname").ifEmpty{item.optString("username").ifEmpty{item.optString("name")}})},modifier=Modifier.padding(end=6.dp))}}
        listOf("VIEW_CHANNEL","SEND_MESSAGES","JOIN","SPEAK","SHARE_SCREEN","WEBCAM").forEach{permission->
            Text(permissionLabel(m,permission),Modifier.padding(top=10.dp));Row{listOf(0 to m.t("继承","Inherit"),1 to m.t("允许","Allow"),2 to m.t("拒绝","Deny")).forEach{(value,label)->FilterChip(values[permission]==value,{values[permission]=value},{Text(label)},modifier=Modifier.padding(end=6.dp))}}
        }
        // The target goes under a key named by targetType: true for everyone, otherwise the picked
        // id. Each override sends allow as true or false, or null for inherit.
        Button({m.action("channels.updatePermissions",obj("channelId" to id(ch),targetType to (if(targetType=="everyone")true else target),"overrides" to JSONArray(listOf("VIEW_CHANNEL","SEND_MESSAGES","JOIN","SPEAK","SHARE_SCREEN","WEBCAM").map{obj("permission" to it,"allow" to when(values[it]){1->true;2->false;else->null})})),{m.message=it;if(it==null)close()})},enabled=targetType=="everyone"||target!=0){Text(m.t("保存","Save"))}
    }}
}

/** A dialog of one text field per label, filled from initial; OK hands the texts to submit. */
@Composable
fun TextForm(title:String,labels:List<String>,dismiss:()->Unit,initial:List<String>,submit:(List<String>)->Unit){
    // Remembered without a key, so initial is read only on first composition; it needs at least
    // one entry per label. OK stays disabled while any field is blank or whitespace.
    val values=remember{mutableStateListOf(*initial.toTypedArray())}
    // As wide as the screen: in a wrap-content window a text field is measured at two widths on every pass, which
    // never settles under the test host.
    AlertDialog(dismiss,properties=DialogProperties(usePlatformDefaultWidth=false),confirmButton={TextButton({submit(values.toList())},enabled=values.all{it.isNotBlank()}){Text(stringResource(android.R.string.ok))}},dismissButton={TextButton(dismiss){Text(stringResource(android.R.string.cancel))}},title={Text(title)},
        text={Column{labels.forEachIndexed{i,label->OutlinedTextField(values[i],{values[i]=it},label={Text(label)})}}})
}
