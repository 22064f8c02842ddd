// Stand-in for the calendar popup script that the portal page loads: only getCalendarStyles(),
// new CalendarPopup(divId) and select(input, anchorName, format), which the page calls.
function getCalendarStyles() {
  return '<style type="text/css">' +
    '.calendar { border: 1px solid #888; font: 12px sans-serif; padding: 4px; }' +
    '.calendar td { text-align: center; padding: 2px 4px; }' +
    '.calendar a { text-decoration: none; }' +
    '</style>';
}

function CalendarPopup(divId) {
  this.divId = divId;
}

CalendarPopup.prototype.select = function (input, anchorName, format) {
  this.input = input;
  this.format = format;
  var anchor = document.getElementById(anchorName);
  var box = anchor.getBoundingClientRect();
  var div = document.getElementById(this.divId);
  div.style.left = (box.right + window.pageXOffset + 4) + 'px';
  div.style.top = (box.top + window.pageYOffset) + 'px';
  var today = new Date();
  this.show(today.getFullYear(), today.getMonth());
};

CalendarPopup.prototype.show = function (year, month) {
  function pad(number) {
    return (number < 10 ? '0' : '') + number;
  }

  var self = this;
  var div = document.getElementById(this.divId);
  var first = new Date(year, month, 1);
  var days = new Date(year, month + 1, 0).getDate();
  var html = '<table class="calendar"><tr>' +
    '<td><a href="#" data-move="-1">&lt;</a></td>' +
    '<td colspan="5">' + year + '-' + pad(month + 1) + '</td>' +
    '<td><a href="#" data-move="1">&gt;</a></td></tr>' +
    '<tr><td>Su</td><td>Mo</td><td>Tu</td><td>We</td><td>Th</td><td>Fr</td><td>Sa</td></tr><tr>';
  for (var blank = 0; blank < first.getDay(); blank++) {
    html += '<td></td>';
  }
  for (var day = 1; day <= days; day++) {
    if (day > 1 && (first.getDay() + day - 1) % 7 == 0) {
      html += '</tr><tr>';
    }
    html += '<td><a href="#" data-day="' + day + '">' + day + '</a></td>';
  }
  div.innerHTML = html + '</tr></table>';
  div.style.visibility = 'visible';
  var links = div.getElementsByTagName('a');
  for (var i = 0; i < links.length; i++) {
    links[i].onclick = function () {
      if (this.getAttribute('data-move')) {
        var moved = new Date(year, month + parseInt(this.getAttribute('data-move'), 10), 1);
        self.show(moved.getFullYear(), moved.getMonth());
      } else {
        self.input.value = self.format.replace('yyyy', year).replace('MM', pad(month + 1))
          .replace('dd', pad(parseInt(this.getAttribute('data-day'), 10)));
        div.style.visibility = 'hidden';
      }
      return false;
    };
  }
};
