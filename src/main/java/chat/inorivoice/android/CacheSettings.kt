/*
 * Shows how much the app cache holds and lets the user pick a capacity limit or clear the cache
 * through AppCache. A LaunchedEffect reads the usage off the main thread every two seconds for as
 * long as the screen is composed. changeCache runs one change at a time on Dispatchers.IO, then
 * stores the new usage and the capacity the cache reports back. Clearing goes through a
 * confirmation dialog and also empties Coil's in-memory image cache and sets m.updates.installer
 * to null.
 */
package chat.inorivoice.android

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.FilterChip
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.Coil
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Uses decimal megabytes, so 2_500_000 bytes gives "2.5 MB". Locale.ROOT keeps the decimal point a
 * dot whatever the device language.
 */
internal fun cacheSize(bytes:Long):String=String.format(Locale.ROOT,"%.1f MB",bytes/1_000_000.0)

@Composable internal fun CacheSettings(m:InoriModel){
    val context=LocalContext.current
    val cache=remember(context){AppCache.get(context)}
    val scope=rememberCoroutineScope()
    var usage by remember{mutableStateOf<CacheUsage?>(null)}
    var capacity by remember{mutableIntStateOf(cache.capacityMb)}
    var working by remember{mutableStateOf(false)}
    var confirm by remember{mutableStateOf(false)}
    var error by remember{mutableStateOf("")}
    // limit defaults to the capacity at call time, so a plain clear call passes the current value
    // along with clear=true, and that value is then ignored.
    fun changeCache(clear:Boolean=false,limit:Int=capacity){
        // A second tap while a change is still running is dropped. Both the chips and the clear
        // button are also disabled while working.
        if(working)return
        working=true;error=""
        // capacity is read back from the cache rather than set to limit, so the selected chip
        // shows what the cache actually accepted. usage is assigned only if the IO block succeeds.
        scope.launch{try{usage=withContext(Dispatchers.IO){if(clear)cache.clear() else cache.setCapacity(limit);cache.usage()};capacity=cache.capacityMb
            // The on-disk clear does not touch Coil's memory cache, so that cache is emptied here
            // as well.
            if(clear){Coil.imageLoader(context).memoryCache?.clear();m.updates.installer=null}
        }catch(e:Exception){if(e is CancellationException)throw e;error=m.t("操作失败，请稍后重试","Could not change cache. Please retry.")}finally{working=false}}
    }
    // Poll cache usage every two seconds while shown.
    LaunchedEffect(cache){while(isActive){usage=withContext(Dispatchers.IO){cache.usage()};delay(2_000)}}
    Column(Modifier.fillMaxWidth().testTag("cache-settings"),verticalArrangement=Arrangement.spacedBy(12.dp)){
        Text(m.t("缓存与存储","Cache & storage"),style=MaterialTheme.typography.titleMedium)
        // Copying the delegated state into a local lets the null check smart-cast for the lines
        // below.
        val current=usage
        Text(if(current==null)m.t("正在计算…","Calculating…") else m.t("已使用 ${cacheSize(current.total)} / $capacity MB","Used ${cacheSize(current.total)} / $capacity MB"),Modifier.testTag("cache-usage"))
        // The ratio is clamped, so usage above the limit, for example 150 of 100, shows a full bar
        // (1.0) instead of overflowing.
        if(current!=null){LinearProgressIndicator({(current.total.toFloat()/current.limit).coerceIn(0f,1f)},Modifier.fillMaxWidth())
            Text(m.t("图片、头像、横幅：${cacheSize(current.images)}\n其他临时文件：${cacheSize(current.other)}","Images, avatars & banners: ${cacheSize(current.images)}\nOther temporary files: ${cacheSize(current.other)}"),color=MaterialTheme.colorScheme.onSurfaceVariant,style=MaterialTheme.typography.bodySmall)}
        Text(m.t("缓存容量上限","Cache capacity"),style=MaterialTheme.typography.labelLarge)
        // Each chip calls changeCache with its own value. The chips are disabled while
        // m.updates.downloading is true.
        Row(horizontalArrangement=Arrangement.spacedBy(6.dp),verticalAlignment=Alignment.Top){CACHE_CAPACITIES.forEach{mb->
            FilterChip(selected=capacity==mb,onClick={changeCache(limit=mb)},label={Text("$mb MB")},modifier=Modifier.testTag("cache-limit-$mb"),enabled=!working&&!m.updates.downloading)}}
        Text(m.t("重启后优先读取本地图片；降低上限会自动清理较旧缓存。","Reuse saved images after restart. Lowering the limit removes older cache."),color=MaterialTheme.colorScheme.onSurfaceVariant,style=MaterialTheme.typography.bodySmall)
        OutlinedButton({confirm=true},Modifier.testTag("clear-cache"),enabled=!working&&!m.updates.downloading){Text(m.t("清理缓存","Clear cache"))}
        if(working)LinearProgressIndicator(Modifier.fillMaxWidth())
        if(error.isNotBlank())Text(error,color=MaterialTheme.colorScheme.error)}
    // Both buttons close the dialog first. Confirming then starts the clear, which changeCache
    // skips if a change is already running.
    if(confirm)AlertDialog({confirm=false},confirmButton={TextButton({confirm=false;changeCache(clear=true)}){Text(m.t("清理","Clear"))}},dismissButton={TextButton({confirm=false}){Text(m.t("取消","Cancel"))}},title={Text(m.t("清理缓存？","Clear cache?"))},text={Text(m.t("删除已缓存的图片和临时文件。账号、消息及设置不会删除；再次查看图片时会重新下载。","Remove cached images and temporary files. Your account, messages and settings remain. Images download again when viewed."))})
}
