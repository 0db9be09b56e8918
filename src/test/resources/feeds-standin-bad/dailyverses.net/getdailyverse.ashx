<div class="dailyVerses">No verse today</div>
