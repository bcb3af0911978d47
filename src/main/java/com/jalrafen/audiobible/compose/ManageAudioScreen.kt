/*
 * Builds the screen for managing downloaded audio. It shows a header for each testament, and only
 * the selected testament opens into a scrolling list of book cards. A book card shows one square
 * status button per chapter when it is expanded. Data flows down from the list of TestamentState,
 * and every user action goes back up through the callbacks unchanged. The screen itself holds only
 * two pieces of state: which testament is open, and whether selection mode is on. Selection mode
 * starts from a testament header and is passed down as isSelected. It reroutes chapter taps to
 * onChapterLongClick and recolours downloaded chapters.
 */
package com.jalrafen.audiobible.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalrafen.audiobible.data.bible.Book

// --- Screen ---

@Composable
fun manageAudioScaffold(
    list: List<TestamentState>,
    onBack: () -> Unit,
    onBookClick: (Book) -> Unit,
    onDownloadClick: (Book) -> Unit,
    onDeleteClick: (Book) -> Unit,
    onChapterClick: (ChapterState) -> Unit,
    onChapterLongClick: (ChapterState) -> Unit,
    onTestamentClick: (TestamentState) -> Unit,
    onTestamentLongClick: (TestamentState) -> Unit,
    )
{
    // The list and back callback are held in locals so the lambdas below read them under these
    // names.
    val topLvlList = list
    val onBackAction = onBack
    // Index into the list of the open testament. It starts at 0, so the first testament is open by
    // default. It is kept across recompositions by remember, but a configuration change resets it.
    var selectedTestament by remember { mutableIntStateOf(0) }
    // Selection mode is shared by every testament. Only the header's second label sets it to true,
    // and only a tap on the top bar clears it.
    var isChapterSelected by remember { mutableStateOf(false) }


    // The top bar row also serves as the back control, and its tap handling is explained at the
    // clickable below.
    Scaffold(
        topBar = {

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    // Leaves selection mode first, otherwise navigates back
                    .clickable { if (isChapterSelected) isChapterSelected = false else onBackAction() }
                ,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "",
                    modifier = Modifier.padding(8.dp)
                )

            }
        }
    ){
        // The content is padded by the Scaffold's inner padding so that it starts below the top
        // bar.
        paddingValues ->

        Column(modifier = Modifier.padding(paddingValues)) {
            // Every testament gets a header, and the index is compared with selectedTestament to
            // decide which one also shows its books.
            topLvlList.forEachIndexed { testamentIndex, testament ->


                testamentHeader( testament,
                    onClick = {
                        selectedTestament = testamentIndex
                        onTestamentClick(testament)
                    },
                    onLongClick = {
                        isChapterSelected = true
                        onTestamentLongClick(testament)
                    })

                // For example, with two testaments and selectedTestament 1, only the second header
                // is followed by its books. If the list shrinks so that the index has no match, no
                // books show until a header is tapped.
                if (selectedTestament == testamentIndex) {
                    // The weight gives the book list only the height left below the headers, so
                    // the LazyColumn's fillMaxSize is bounded by that space instead of by the
                    // whole column.
                    Box(modifier = Modifier.weight(1f)) {
                    // The testament callbacks are passed through here, but TestamentContent itself
                    // only wires the book and chapter callbacks into its cards.
                    TestamentContent(
                        testament,
                        isSelected = isChapterSelected,
                        onBookClick = { book -> onBookClick(book) },
                        onDownloadClick = { book -> onDownloadClick(book) },
                        onDeleteClick = { book -> onDeleteClick(book) },
                        onChapterClick = { chapter -> onChapterClick(chapter) },
                        onChapterLongClick = { chapter -> onChapterLongClick(chapter) },
                        onTestamentClick = { testament -> onTestamentClick(testament) },
                        onTestamentLongClick = { testament -> onTestamentLongClick(testament) }
                    )
                    }
                }

            }
        }
    }

}

// --- Listák ---

@Composable
fun TestamentContent(
    state: TestamentState,
    isSelected: Boolean,
    onBookClick: (Book) -> Unit,
    onDownloadClick: (Book) -> Unit,
    onDeleteClick: (Book) -> Unit,
    onChapterClick: (ChapterState) -> Unit,
    onChapterLongClick: (ChapterState) -> Unit,
    onTestamentClick: (TestamentState) -> Unit,
    onTestamentLongClick: (TestamentState) -> Unit,
    )
{



    val listState = state.books
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The book name is the item key, so names within one testament must be distinct, because
        // LazyColumn rejects duplicate keys. The key also keeps each card tied to its book when
        // the list changes.
        items(listState, key = { it.book.name } ) { selectedBook ->
            bookCard(
                state = selectedBook,
                isSelected = isSelected,
                onClick = { onBookClick(selectedBook.book) },
                onDownloadClick = { onDownloadClick(selectedBook.book) },
                onDeleteClick = { onDeleteClick(selectedBook.book) },
                onChapterClick = { chapter -> onChapterClick(chapter) },
                onChapterLongClick = { chapter -> onChapterLongClick(chapter) },

                )
        }
    }
}

// --- BookCard ---

@Composable
fun bookCard(
    state: BookState,
    isSelected: Boolean,
    onClick: () -> Unit,
    onDownloadClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onChapterClick: (ChapterState) -> Unit,
    onChapterLongClick: (ChapterState) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column {

            // Tapping the title row only reports the book. Whether the chapters show depends on
            // state.isExpanded, which the caller supplies.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onClick() },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = state.book.name,
                    modifier = Modifier.padding(8.dp)
                )
                // A small spinner appears beside the name while the book is downloading.
                if (state.isDownloading)
                {
                       CircularProgressIndicator(
                           modifier = Modifier.size(14.dp)
                       )
                }
            }

            // Chapters are drawn only while the book is expanded. They sit in a plain Column, so
            // all of them are composed at once.
            if(state.isExpanded) {

                // In selection mode, a plain tap is sent to onChapterLongClick, so marking
                // chapters needs no long-press gesture.
                state.chapters.forEach { chapter ->
                    chapterStatusButton(
                        state = chapter,
                        isSelected = isSelected,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { if (isSelected) onChapterLongClick(chapter) else onChapterClick(chapter) }
                    )
                }
            }

            // The download and delete icons act on the whole book and show whether or not the card
            // is expanded.
            Row {
                Icon(
                    imageVector = Icons.Filled.Download,
                    contentDescription = null,
                    modifier = Modifier.clickable{ onDownloadClick() }
                )
                Icon(
                    imageVector = Icons.Filled.Delete,
                    contentDescription = null,
                    modifier = Modifier.clickable {onDeleteClick() }

                )
            }
        }
    }
}

// --- ChapterButton ---

@Composable
fun chapterStatusButton(
    state: ChapterState,
    isSelected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Selected downloaded chapters are shown in the error colours, as they are marked for deletion
    val bgColor = when (state.status) {
        // A when used as a value must cover every status, so a new DownloadStatus value needs a
        // branch here and in the two when blocks below.
        DownloadStatus.EXISTS -> if (isSelected) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.primaryContainer
        DownloadStatus.DOWNLOADING -> MaterialTheme.colorScheme.secondaryContainer
        DownloadStatus.NOT_DOWNLOADED -> MaterialTheme.colorScheme.surfaceVariant
    }
    // Each content colour is the on-colour of the chosen container, so the text and icon stay
    // readable against the background.
    val contentColor = when (state.status) {
        DownloadStatus.EXISTS -> if (isSelected) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onPrimaryContainer
        DownloadStatus.DOWNLOADING -> MaterialTheme.colorScheme.onSecondaryContainer
        DownloadStatus.NOT_DOWNLOADED -> MaterialTheme.colorScheme.onSurfaceVariant
    }

    // Filling the width with aspectRatio 1f makes each chapter button a square as wide as the
    // card.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .background(bgColor)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The chapter number is bold only for chapters that already exist.
            Text(
                text = state.index.toString(),
                color = contentColor,
                fontWeight = if (state.status == DownloadStatus.EXISTS) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.labelLarge
            )
            // The icon follows the same status split as the colours. A downloaded chapter in
            // selection mode shows a delete icon instead of a check mark.
            Icon(
                imageVector = when (state.status) {
                    DownloadStatus.EXISTS -> if (isSelected) Icons.Filled.Delete else Icons.Filled.Done
                    DownloadStatus.DOWNLOADING -> Icons.Filled.Refresh
                    DownloadStatus.NOT_DOWNLOADED -> Icons.Filled.Download
                },
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = contentColor.copy(alpha = 0.7f)
            )
        }
        // Drawn after the Column inside the Box, the ring overlays the number and icon. It has no
        // progress value, so it spins indefinitely.
        if (state.status == DownloadStatus.DOWNLOADING) {
            CircularProgressIndicator(modifier = Modifier.fillMaxSize().padding(4.dp), color = contentColor, strokeWidth = 2.dp)
        }
    }
}


/**
 * Draws a testament's header. A tap on the row and a tap on the second label report through two
 * different callbacks.
 */
@Composable
fun testamentHeader(
    state: TestamentState,
    onClick: () -> Unit,
    onLongClick: () -> Unit
    )
{
    Surface(
        modifier = Modifier
            .fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
        shadowElevation = 1.dp
    ) {
        // A tap anywhere on the row selects this testament, except on the second label, whose own
        // clickable receives those taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)

            ,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shows progress as downloaded over total chapters, for example 12/260.
            Text(
                text = "${state.downloadedCount}/${state.totalChapters}",
                modifier = Modifier.padding(16.dp)
            )

            // Tapping this label calls onLongClick, which the screen uses to enter selection mode.
            // It is an ordinary tap, not a long press.
            Text(
                text = "jjjjjjjjjjj",
                modifier = Modifier.clickable(onClick = onLongClick)
            )
        }
    }
}
