<div class="dailyVerses bibleText">“Be strong and of a good courage.”</div><div class="dailyVerses bibleVerse"><a href="https://dailyverses.net/joshua/1/9">Joshua 1:9</a></div>
