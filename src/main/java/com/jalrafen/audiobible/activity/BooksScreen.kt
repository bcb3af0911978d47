package com.jalrafen.audiobible.activity

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import com.jalrafen.audiobible.compose.theme.AudioBibleTheme
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.Book
import com.jalrafen.audiobible.data.bible.Testament

/**
 * The app's compose theme for BooksActivity.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    AudioBibleTheme(content)
}

/**
 * Scaffold with a top bar (title and back arrow, which goes back in the activity) around a
 * navigation host whose start destination is "main".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NavigationBarScaffold(
    navController: NavHostController,
    titleText: String,
    builder: NavGraphBuilder.() -> Unit
) {
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(titleText) },
                navigationIcon = {
                    IconButton(onClick = { backDispatcher?.onBackPressed() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        }
    ) { paddingValues ->
        NavHost(
            navController = navController,
            startDestination = "main",
            modifier = Modifier.padding(paddingValues),
            builder = builder
        )
    }
}

/**
 * The bible's testaments (with audio) and their books. A testament row downloads or deletes the
 * testament's audio; a book row downloads the book's audio. Books whose standard name is in
 * downloadStateHolder have all their audio on the device.
 */
@Composable
fun BooksList(
    bible: Bible,
    downloadStateHolder: List<String>,
    paddingValues: PaddingValues,
    onDownloadTestamentClick: (purchaseRequired: Boolean, testament: Testament) -> Unit,
    onDownloadBookClick: (book: Book) -> Unit,
    onDeleteTestamentClick: (testament: Testament) -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = paddingValues,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        for (testament in bible.testaments.filter { it.hasAudio() }) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = testament.name,
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Icon(
                        imageVector = Icons.Filled.Download,
                        contentDescription = null,
                        modifier = Modifier.padding(8.dp).clickable {
                            // isPurchaseRequired is true when the audio is owned (or free), so
                            // the prompt shows when it is not.
                            onDownloadTestamentClick(!BooksActivity.isPurchaseRequired(testament), testament)
                        }
                    )
                    Icon(
                        imageVector = Icons.Filled.Delete,
                        contentDescription = null,
                        modifier = Modifier.padding(8.dp).clickable { onDeleteTestamentClick(testament) }
                    )
                }
            }
            items(testament.getBooks().filterIsInstance<Book>()) { book ->
                val downloaded = downloadStateHolder.contains(book.standardName)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !downloaded) { onDownloadBookClick(book) }
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = book.name, modifier = Modifier.weight(1f))
                    Icon(
                        imageVector = if (downloaded) Icons.Filled.Done else Icons.Filled.Download,
                        contentDescription = null
                    )
                }
            }
        }
    }
}
